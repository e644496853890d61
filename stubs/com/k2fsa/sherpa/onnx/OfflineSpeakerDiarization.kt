// Stand-in for sherpa-onnx's OfflineSpeakerDiarization: checks the model files its config names,
// finds speech with the energy [Vad] in place of the segmentation model, then hands the speech,
// gaps removed, on to CMU Sphinx4's SpeakerIdentification to cluster.
package com.k2fsa.sherpa.onnx

import edu.cmu.sphinx.speakerid.SpeakerIdentification
import java.io.ByteArrayInputStream

data class OfflineSpeakerSegmentationPyannoteModelConfig(var model: String = "")

data class OfflineSpeakerSegmentationModelConfig(
    var pyannote: OfflineSpeakerSegmentationPyannoteModelConfig =
        OfflineSpeakerSegmentationPyannoteModelConfig(),
    var numThreads: Int = 1,
)

data class FastClusteringConfig(var numClusters: Int = -1, var threshold: Float = 0.5f)

data class OfflineSpeakerDiarizationConfig(
    var segmentation: OfflineSpeakerSegmentationModelConfig =
        OfflineSpeakerSegmentationModelConfig(),
    var embedding: SpeakerEmbeddingExtractorConfig = SpeakerEmbeddingExtractorConfig(),
    var clustering: FastClusteringConfig = FastClusteringConfig(),
    var minDurationOn: Float = 0.3f,
    var minDurationOff: Float = 0.5f,
)

/** One speaker turn: [start] and [end] in seconds, [speaker] a 0-based index. */
class OfflineSpeakerDiarizationSegment(val start: Float, val end: Float, val speaker: Int)

/** Who spoke when, in 16 kHz audio. */
class OfflineSpeakerDiarization(private val config: OfflineSpeakerDiarizationConfig) {
    init {
        requireFiles(config.segmentation.pyannote.model, config.embedding.model)
        quietSphinx()
    }

    /**
     * Speaker turns in time order. [callback] gets (work done, total, [arg]) before and after
     * clustering; a non-zero answer stops the work and returns what there is so far.
     */
    fun processWithCallback(
        samples: FloatArray,
        callback: (Int, Int, Long) -> Int,
        arg: Long,
    ): Array<OfflineSpeakerDiarizationSegment> {
        if (callback(0, 1, arg) != 0) return emptyArray()
        // Speech pieces, as the segmentation model would find them. Sphinx4's change detection
        // goes astray over the silences between them, so it gets the pieces joined.
        val vad = Vad(VadModelConfig(SileroVadModelConfig(config.segmentation.pyannote.model,
            0.5f, config.minDurationOff, config.minDurationOn, 512, Float.MAX_VALUE), 16000, 1))
        vad.acceptWaveform(samples)
        vad.flush()
        val pieces = generateSequence { if (vad.empty()) null else vad.front().also { vad.pop() } }
            .toList()
        val at = pieces.runningFold(0) { n, p -> n + p.samples.size } // offsets once joined
        val joined = FloatArray(at.last())
        pieces.forEachIndexed { i, p -> p.samples.copyInto(joined, at[i]) }
        val out = ArrayList<OfflineSpeakerDiarizationSegment>()
        // The clustering settings and the embedding model are ignored; Sphinx4 picks the number of
        // speakers, where sherpa-onnx uses numClusters or the threshold.
        val clusters = if (pieces.isEmpty()) emptyList()
        else SpeakerIdentification().cluster(ByteArrayInputStream(pcm16(joined)))
        // Each cluster's intervals (ms in the joined audio) are mapped back onto the pieces.
        for ((speaker, cluster) in clusters.withIndex()) for (t in cluster.speakerIntervals) {
            for ((i, p) in pieces.withIndex()) {
                val from = maxOf(t.startTime * 16, at[i])
                val to = minOf((t.startTime + t.length) * 16, at[i + 1])
                if (from < to) out += OfflineSpeakerDiarizationSegment(
                    (p.start + from - at[i]) / 16000f, (p.start + to - at[i]) / 16000f, speaker)
            }
        }
        // Progress is reported only at the start and the end, and this second answer is ignored;
        // sherpa-onnx reports as it goes.
        callback(1, 1, arg)
        return out.sortedBy { it.start }.toTypedArray()
    }

    fun release() {}
}
