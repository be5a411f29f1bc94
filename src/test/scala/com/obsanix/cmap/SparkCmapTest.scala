/*
 * Runs SparkCmap end to end on an in-process HDFS cluster: it writes one query signature and two
 * reference profiles, points Spark at a local master and that cluster, runs main with an empty
 * name and then with q, and checks the saved scores. Each run stops the shared SparkContext so the
 * next one can start.
 */
package com.obsanix.cmap

import org.apache.hadoop.fs.Path
import org.apache.hadoop.hdfs.{ HdfsConfiguration, MiniDFSCluster }
import org.apache.spark.SparkContext
import org.junit.Assert.{ assertEquals, assertFalse }
import org.junit.Test

class SparkCmapTest {

  @Test
  def scoresEveryProfileAgainstTheSignature(): Unit = {
    val cluster = new MiniDFSCluster.Builder(new HdfsConfiguration()).build()
    try {
      val fs = cluster.getFileSystem
      def write(path: String, text: String): Unit = {
        val out = fs.create(new Path(path))
        out.write(text.getBytes("UTF-8"))
        out.close()
      }
      val dir = cluster.getURI + "/user/vagrant/"
      write(dir + "query-signatures/q.sig", "# query\nAffy id\trank\np1\t1\np2\t-2\np3\t3\n")
      write(dir + "reference-profiles/a.tab", "unique id\tvalue\np1\t3\np2\t1.5\np3\t0.5\n")
      write(dir + "reference-profiles/b.tab", "unique id\tvalue\np1\t4.5\np2\t-2.25\np4\t1\np5\t1\n")
      // Set before main runs so that the SparkContext it creates uses two local threads and
      // resolves paths on the mini cluster.
      System.setProperty("spark.master", "local[2]")
      System.setProperty("spark.hadoop.fs.defaultFS", cluster.getURI.toString)

      // an empty name returns before reading or writing anything
      try SparkCmap.main(Array("")) finally SparkContext.getOrCreate().stop()
      assertFalse(fs.exists(new Path("/user/vagrant/_connection_scores.txt")))
      try SparkCmap.main(Array("q")) finally SparkContext.getOrCreate().stop()

      // The output is split into part files whose order is not fixed, so the lines are compared as
      // a set.
      val lines = fs.globStatus(new Path("/user/vagrant/q_connection_scores.txt/part-*"))
        .flatMap { status => scala.io.Source.fromInputStream(fs.open(status.getPath)).getLines() }
      val sig = dir + "query-signatures/q.sig"
      // m = 3: a sums to 3 - 3 + 1.5 over the bound 3 + 2 + 1; b has N = 4 and sums to
      // 4.5 + 4.5 + 0 over 4 + 3 + 2
      assertEquals(Set(
        s"(${dir}reference-profiles/a.tab,$sig,0.25)",
        s"(${dir}reference-profiles/b.tab,$sig,1.0)"),
        lines.toSet)
    } finally cluster.shutdown()
  }
}
