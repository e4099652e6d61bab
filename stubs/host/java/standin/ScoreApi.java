package standin;

import java.util.Locale;

/**
 * Stand-in for the server's pronunciation scoring (21 Ufiles/audioscore): no served package scores speech, so the
 * score is plain: how much of the uploaded recording is voiced, against the time the reference text needs when
 * read aloud. An empty or silent recording fails ("-1.0").
 */
final class ScoreApi {
    private ScoreApi() {
    }

    static void register() {
        StandInServer.register("/v3/Ufiles/audioscore", ScoreApi::score);
    }

    /** [score "0.0".."100.0" (or "-1.0"), comment, stars 0..5]. */
    static Reply score(Request request) {
        Request.FilePart wav = request.file("AudioScore");
        double voiced = wav == null ? 0 : voicedSeconds(wav.bytes);
        if (voiced < 0.05) {
            return Reply.ok("-1.0", "没有听到声音，请再读一遍。", 0);
        }
        String text = request.text("FileText") == null ? "" : request.text("FileText").trim();
        double needed = Math.max(0.5, 0.25 * Math.max(1, text.split("\\s+").length));
        double score = Math.min(100, 100 * voiced / needed);
        int stars = (int) Math.ceil(score / 20);
        String comment = score >= 80 ? "读得很好！" : score >= 60 ? "不错，继续加油。" : "声音太短了，再读完整一些。";
        return Reply.ok(String.format(Locale.US, "%.1f", score), comment, stars);
    }

    /** Seconds of 20 ms frames louder than a whisper in 16-bit mono PCM after the 44-byte WAV header. */
    static double voicedSeconds(byte[] wav) {
        int rate = wav.length >= 28 ? (wav[24] & 0xff) | (wav[25] & 0xff) << 8 | (wav[26] & 0xff) << 16 : 16000;
        int frame = Math.max(1, rate / 50);
        int voicedFrames = 0;
        for (int start = 44; start + 2 * frame <= wav.length; start += 2 * frame) {
            double energy = 0;
            for (int i = start; i < start + 2 * frame; i += 2) {
                short sample = (short) ((wav[i] & 0xff) | wav[i + 1] << 8);
                energy += sample * (double) sample;
            }
            if (Math.sqrt(energy / frame) > 300) voicedFrames++;
        }
        return voicedFrames / 50.0;
    }
}
