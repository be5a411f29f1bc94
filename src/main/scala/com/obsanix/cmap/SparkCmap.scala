package com.obsanix.cmap

import org.apache.spark.{ SparkContext, SparkConf }
import org.apache.spark.SparkContext._
import org.apache.spark.broadcast.Broadcast

object SparkCmap {

  def main(args: Array[String]): Unit = {
    val conf = new SparkConf().setAppName("Connectivity Map")
    val sc = new SparkContext(conf)

    val querySignatureName = args(0)
    if (querySignatureName == null || querySignatureName.isEmpty) {
      return
    }

    // read in the query signature and broadcast it
    val querySignature = sc.wholeTextFiles(s"hdfs:///user/vagrant/query-signatures/$querySignatureName.sig")
      .map { case (filename, contents) =>
        // split into lines
        val probeToRank = contents.split("\\n")
          // remove comments
          .filter{!_.startsWith("#")}
          // remove affy header
          .filter{!_.startsWith("Affy")}
          // split on tabs
          .map{ _.split("\\t") }
          // of the form (probe, rank -> direction)
          .map{ splitLine => (splitLine(0), splitLine(1).toFloat) }
          // make a map
          .toMap

        (filename, probeToRank)
      }.first

    // broadcast the query signature
    val querySig: Broadcast[(String, Map[String, Float])] = sc.broadcast(querySignature)

    // read in reference profiles (assumed to be rank normalised and in .tab format)
    val referenceProfiles = sc.wholeTextFiles("hdfs:///user/vagrant/reference-profiles/*.tab")
      .map{ case (filename, contents) =>
        // Header rows starting with "unique" are dropped. Every other line needs at least two
        // tab-separated fields or parsing throws. A repeated probe ID keeps its last value.
        val probeToExpression = contents.split("\\n")
          .filter{ !_.startsWith("unique") }
          .map{ _.split("\\t") }
          .map{ splitLine => (splitLine(0), splitLine(1).toFloat)}
          .toMap
        (filename, probeToExpression)
      }

    // calculate connection scores
    val connectionScores = referenceProfiles.map { case(profileName, referenceProbeExpression) =>
      // Read from the broadcast inside the task, so each executor uses its shipped copy rather
      // than serialising the map with every closure.
      val (querySigName: String, probeRank: Map[String, Float]) = querySig.value

      // calculate connection strength
      val connectionStrengths = probeRank.map { case (probeId, rank) =>
          // cmap works with rank normalised reference profiles
          // 0 means probe was not in reference profile, so it isn't differentially expressed
          val expressionLevel = referenceProbeExpression.getOrElse(probeId, 0.0f)
          // multiply rank by expressionLevel
          (probeId, expressionLevel * rank)
      }

      // transform connection strength to connection score
      // i.e. normalise
      val m = probeRank.size
      val N  = referenceProbeExpression.size
      // Upper bound used for normalising: sum of N - i + 1 for i in 1..m. For example, m = 3 query
      // probes and N = 10 reference probes gives 10 + 9 + 8 = 27.
      val maxPossibleStrength: Int = (1 to m).map(i => N - i + 1).sum

      // function to turn strength into score
      def strengthToScore(connectionStrength: Float): Float = {
        // Float divided by Int gives a Float score.
        connectionStrength / maxPossibleStrength
      }

      val connectionScore = strengthToScore(connectionStrengths.values.sum)

      (profileName, querySigName, connectionScore)
    }

    // Output is a directory of part files holding each tuple's toString. The save fails if that
    // directory already exists.
    connectionScores.saveAsTextFile(s"hdfs:///user/vagrant/${querySignatureName}_connection_scores.txt")

  }

}
