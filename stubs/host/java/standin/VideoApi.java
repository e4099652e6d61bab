/*
 * Stand-in server (see StandInServer): the videos, answered from the data set's videos.json. A unit's video list
 * (80 Lesson/videolist), a video's sentences (81 Lesson/videotrack), the search (107 Lesson/findsong) and each
 * user's favourites (106 userdata/addvideo adds or, with unit -200, removes; 105 userdata/videobook lists them),
 * which are kept for the run. A video's file is served as files/<file>; its FileName is "v<id>.<ext>".
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class VideoApi {
    /** Per user: video id → the time it was added, in the order added. */
    private static final Map<Integer, Map<Integer, String>> FAVORITES = new ConcurrentHashMap<>();

    private VideoApi() {
    }

    static void register() {
        StandInServer.register("/v3/Lesson/videolist", VideoApi::videoList);
        StandInServer.register("/v3/Lesson/videotrack", VideoApi::videoTrack);
        StandInServer.register("/v3/Lesson/findsong", VideoApi::findSong);
        StandInServer.register("/v3/userdata/addvideo", VideoApi::addVideo);
        StandInServer.register("/v3/userdata/videobook", VideoApi::videoBook);
    }

    private static JsonArray videos() throws IOException {
        return StandInServer.json("videos.json").getAsJsonObject().getAsJsonArray("videos");
    }

    private static JsonObject video(int id) throws IOException {
        for (JsonElement item : videos()) {
            if (item.getAsJsonObject().get("id").getAsInt() == id) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** Whether the video passes the list's filters: videoonly=1 keeps videos only, mediatype ≥ 0 keeps that type. */
    private static boolean wanted(JsonObject video, Request request) {
        int mediaType = video.get("mediatype").getAsInt();
        return !(request.intParam("videoonly", 0) == 1 && mediaType == 1)
                && (request.intParam("mediatype", -1) < 0 || request.intParam("mediatype", -1) == mediaType);
    }

    /** [VideoID, VideoName, FileName, FileURL (with a query, to which the app adds &filename=), MediaType, Script, Part, SubName, song]. */
    private static JsonArray row(JsonObject video) {
        int id = video.get("id").getAsInt();
        String file = video.get("file").getAsString();
        return Reply.array(id, video.get("name"), "v" + id + file.substring(file.lastIndexOf('.')),
                StandInServer.fileUrl(file) + "?v=" + id, video.get("mediatype"), video.get("script"), video.get("part"),
                video.get("subname"), video.get("song").getAsBoolean() ? 1 : 0);
    }

    /** 80/149: the videos of the unit asked. */
    static Reply videoList(Request request) throws IOException {
        JsonArray rows = new JsonArray();
        for (JsonElement item : videos()) {
            JsonObject video = item.getAsJsonObject();
            if (video.get("unit").getAsInt() == request.intParam("unitid", 0) && wanted(video, request)) {
                rows.add(row(video));
            }
        }
        return Reply.ok(rows);
    }

    /** 81: [sentenceId, start, end, text, reference text, translation, scored] of the video asked. */
    static Reply videoTrack(Request request) throws IOException {
        JsonObject video = video(request.intParam("videoid", 0));
        if (video == null) {
            return Reply.fail(20, "没有这个视频：" + request.param("videoid"));
        }
        JsonArray rows = new JsonArray();
        JsonArray sentences = video.getAsJsonArray("sentences");
        for (int i = 0; i < sentences.size(); i++) {
            JsonArray sentence = sentences.get(i).getAsJsonArray();
            JsonArray row = Reply.array(video.get("id").getAsInt() * 100 + i + 1);
            row.addAll(sentence);
            rows.add(row);
        }
        return Reply.ok(rows);
    }

    /** 107: the videos of the book asked whose name, sub-name or a sentence contains the query (any case). */
    static Reply findSong(Request request) throws IOException {
        String query = request.param("querystring").trim().toLowerCase(Locale.ROOT);
        JsonArray rows = new JsonArray();
        for (JsonElement item : videos()) {
            JsonObject video = item.getAsJsonObject();
            String text = (video.get("name").getAsString() + "\n" + video.get("subname").getAsString() + "\n"
                    + video.getAsJsonArray("sentences")).toLowerCase(Locale.ROOT);
            if (!query.isEmpty() && video.get("unit").getAsInt() / 100 == request.intParam("bookid", 0)
                    && wanted(video, request) && text.contains(query)) {
                rows.add(row(video));
            }
        }
        return Reply.ok(rows);
    }

    /** 106: adds the video to the caller's favourites, or removes it when unitid is -200 (the favourites unit). */
    static Reply addVideo(Request request) throws IOException {
        int id = request.intParam("videoid", 0);
        if (video(id) == null) {
            return Reply.fail(20, "没有这个视频：" + request.param("videoid"));
        }
        Map<Integer, String> favorites = FAVORITES.computeIfAbsent(request.intParam("userid", 0),
                user -> new LinkedHashMap<>());
        synchronized (favorites) {
            if (request.intParam("unitid", 0) == -200) {
                favorites.remove(id);
            } else {
                favorites.putIfAbsent(id, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
            }
        }
        return Reply.ok(new JsonArray());
    }

    /** 105: [pageIndex, pageSize, pageCount, dataCount, rows (as 80, [8] = AddTime)] of the caller's favourites in the book asked; pagesize 0 is one page. */
    static Reply videoBook(Request request) throws IOException {
        Map<Integer, String> favorites = FAVORITES.getOrDefault(request.intParam("userid", 0), new LinkedHashMap<>());
        Map<Integer, String> added;
        synchronized (favorites) {
            added = new LinkedHashMap<>(favorites);
        }
        JsonArray all = new JsonArray();
        for (Map.Entry<Integer, String> entry : added.entrySet()) {
            JsonObject video = video(entry.getKey());
            if (video != null && video.get("unit").getAsInt() / 100 == request.intParam("bookid", 0)) {
                JsonArray row = row(video);
                row.set(8, new JsonPrimitive(entry.getValue()));
                all.add(row);
            }
        }
        int pageIndex = request.intParam("pageindex", 0);
        int pageSize = request.intParam("pagesize", 0);
        int pageCount = pageSize <= 0 ? (all.size() > 0 ? 1 : 0) : (all.size() + pageSize - 1) / pageSize;
        JsonArray rows = new JsonArray();
        for (int i = 0; i < all.size(); i++) {
            if (pageSize <= 0 || i / pageSize == pageIndex) {
                rows.add(all.get(i));
            }
        }
        return Reply.ok(pageIndex, pageSize, pageCount, all.size(), rows);
    }
}
