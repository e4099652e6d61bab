/*
 * Stand-in server (see StandInServer): the unit exercises (同步练习) and the mistake book (错题本), answered from the data
 * set's exercises.json (the exercises of each unit) and books.json (the units of each book). What the app sends is kept
 * for the run, per user: each unit's last attempt (129 its list, 130 the result of each exercise), the unit's last
 * score (131) and the mistake book (132); 126, 127 and 133 are answered from them.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class ExerciseApi {
    /** The unit _id the app sends to take an exercise out of the mistake book. */
    private static final int MISTAKE_BOOK = -400;

    /** A unit's last attempt: its exercise ids in order, and the [progress, score, answer] sent for each. */
    private static final class Attempt {
        final List<Integer> ids = new ArrayList<>();
        final Map<Integer, Object[]> results = new ConcurrentHashMap<>();
    }

    /** By user, then unit. */
    private static final Map<Integer, Map<Integer, Attempt>> ATTEMPTS = new ConcurrentHashMap<>();
    /** By user, then unit: [score in tenths, right rate]. */
    private static final Map<Integer, Map<Integer, Object[]>> UNIT_SCORES = new ConcurrentHashMap<>();
    /** By user: the exercise ids in the order they were added. */
    private static final Map<Integer, Set<Integer>> MISTAKES = new ConcurrentHashMap<>();

    private ExerciseApi() {
    }

    static void register() {
        StandInServer.register("/v3/exerdata/unitscore", ExerciseApi::unitScores);
        StandInServer.register("/v3/exerdata/getlastexer", ExerciseApi::lastAttempt);
        StandInServer.register("/v3/exerdata/exerlist", ExerciseApi::exerciseList);
        StandInServer.register("/v3/exerdata/exerinit", ExerciseApi::newAttempt);
        StandInServer.register("/v3/exerdata/submitexer", ExerciseApi::submitExercise);
        StandInServer.register("/v3/exerdata/submitexerunit", ExerciseApi::submitUnit);
        StandInServer.register("/v3/exerdata/addexercise", ExerciseApi::addExercise);
        StandInServer.register("/v3/exerdata/getexerbook", ExerciseApi::mistakeBook);
    }

    /** Forgets what the app sent (StandInServer.reset). */
    static void reset() {
        ATTEMPTS.clear();
        UNIT_SCORES.clear();
        MISTAKES.clear();
    }

    private static JsonObject units() throws IOException {
        return StandInServer.json("exercises.json").getAsJsonObject().getAsJsonObject("units");
    }

    /** The exercise of that id with the unit it belongs to, or null. */
    private static JsonObject exercise(int id) throws IOException {
        for (Map.Entry<String, JsonElement> unit : units().entrySet()) {
            for (JsonElement item : unit.getValue().getAsJsonArray()) {
                if (item.getAsJsonObject().get("id").getAsInt() == id) {
                    return item.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static String text(JsonObject exercise, String name) {
        return exercise.has(name) ? exercise.get(name).getAsString() : "";
    }

    /**
     * Row columns 0-10: id, type, title, content, the URLs of content's file names (types 2 and 6: pictures), key,
     * media file, its URL, instruction, alias, description.
     */
    private static JsonArray row(JsonObject exercise) {
        int type = exercise.get("type").getAsInt();
        String content = text(exercise, "content");
        StringBuilder urls = new StringBuilder();
        if (type == 2 || type == 6) {
            for (String name : content.split("\r\n")) {
                urls.append(urls.length() == 0 ? "" : "\r\n").append(StandInServer.fileUrl(name));
            }
        }
        String media = text(exercise, "media");
        return Reply.array(exercise.get("id"), type, text(exercise, "title"), content, urls.toString(),
                text(exercise, "key"), media, media.isEmpty() ? "" : StandInServer.fileUrl(media),
                text(exercise, "instruction"), text(exercise, "alias"), text(exercise, "description"));
    }

    /** Columns 0-10, then 11-13: the progress (0-5, -1 unanswered), score and answer sent for it. */
    private static JsonArray rowWithResult(JsonObject exercise, Object[] result) {
        JsonArray row = row(exercise);
        row.addAll(result == null ? Reply.array(-1, 0, "-1") : Reply.array(result));
        return row;
    }

    private static int user(Request request) {
        return request.intParam("userid", 0);
    }

    /** 126: [unit id, last score in tenths (-1 untested), right rate] for each unit of the book asked. */
    static Reply unitScores(Request request) throws IOException {
        int bookId = request.intParam("bookid", 0);
        Map<Integer, Object[]> scores = UNIT_SCORES.getOrDefault(user(request), Collections.emptyMap());
        JsonArray rows = new JsonArray();
        for (JsonElement item : StandInServer.json("books.json").getAsJsonObject().getAsJsonArray("books")) {
            JsonObject book = item.getAsJsonObject();
            if (book.get("id").getAsInt() != bookId) continue;
            for (int n = 1; n <= book.getAsJsonArray("units").size(); n++) {
                Object[] score = scores.getOrDefault(bookId * 100 + n, new Object[]{-1, "0.0%"});
                rows.add(Reply.array(bookId * 100 + n, score[0], score[1]));
            }
        }
        return Reply.ok(rows);
    }

    /** 128: up to "count" exercises of the unit whose type is in "typelist" ("(1,2,...)"); random=1 picks at random. */
    static Reply exerciseList(Request request) throws IOException {
        JsonElement unit = units().get(request.param("unitid"));
        Set<String> types = new LinkedHashSet<>(List.of(request.param("typelist").replaceAll("[()\\s]", "").split(",")));
        List<JsonObject> chosen = new ArrayList<>();
        if (unit != null) {
            for (JsonElement item : unit.getAsJsonArray()) {
                // Orders 11 and 13 are asked for as 11 (they share one screen).
                String type = item.getAsJsonObject().get("type").getAsString();
                if (types.contains(type) || type.equals("13") && types.contains("11")) {
                    chosen.add(item.getAsJsonObject());
                }
            }
        }
        int count = request.intParam("count", chosen.size());
        // A random choice when there are more than asked for, kept in the unit's order.
        while (chosen.size() > Math.max(count, 0)) {
            chosen.remove(request.intParam("random", 0) == 1 ? new Random().nextInt(chosen.size()) : chosen.size() - 1);
        }
        JsonArray rows = new JsonArray();
        for (JsonObject exercise : chosen) {
            rows.add(row(exercise));
        }
        return Reply.ok(rows);
    }

    /** 129: a new attempt of the unit with the exercises item0..item{size-1}; the earlier one is dropped. */
    static Reply newAttempt(Request request) {
        Attempt attempt = new Attempt();
        for (int i = 0; i < request.intParam("size", 0); i++) {
            attempt.ids.add(request.intParam("item" + i, 0));
        }
        ATTEMPTS.computeIfAbsent(user(request), u -> new ConcurrentHashMap<>()).put(request.intParam("unitid", 0), attempt);
        return Reply.ok(new JsonArray());
    }

    /** 130: the result of one exercise of the unit's attempt: score5 (0-5), score100, answer. */
    static Reply submitExercise(Request request) throws IOException {
        int exerciseId = request.intParam("exerid", 0);
        if (exercise(exerciseId) == null) {
            return Reply.fail(30, "没有这道题：" + request.param("exerid"));
        }
        Attempt attempt = ATTEMPTS.computeIfAbsent(user(request), u -> new ConcurrentHashMap<>())
                .computeIfAbsent(request.intParam("unitid", 0), u -> new Attempt());
        if (!attempt.ids.contains(exerciseId)) {
            attempt.ids.add(exerciseId);
        }
        attempt.results.put(exerciseId, new Object[]{request.intParam("score5", -1), request.intParam("score100", 0),
                request.param("answer")});
        return Reply.ok(new JsonArray());
    }

    /** 131: the unit's score (tenths) and right rate of the attempt just finished. */
    static Reply submitUnit(Request request) {
        UNIT_SCORES.computeIfAbsent(user(request), u -> new ConcurrentHashMap<>())
                .put(request.intParam("unitid", 0), new Object[]{request.intParam("score", 0), request.param("rightrate")});
        return Reply.ok(new JsonArray());
    }

    /** 127: the unit's last attempt, each exercise with the result sent for it; none when it has none. */
    static Reply lastAttempt(Request request) throws IOException {
        Attempt attempt = ATTEMPTS.getOrDefault(user(request), Collections.emptyMap()).get(request.intParam("unitid", 0));
        JsonArray rows = new JsonArray();
        if (attempt != null) {
            for (int id : attempt.ids) {
                JsonObject exercise = exercise(id);
                if (exercise != null) rows.add(rowWithResult(exercise, attempt.results.get(id)));
            }
        }
        return Reply.ok(rows);
    }

    /** 132: adds the exercise to the user's mistake book, or takes it out when unitid is -400. */
    static Reply addExercise(Request request) throws IOException {
        int exerciseId = request.intParam("exerid", 0);
        if (exercise(exerciseId) == null) {
            return Reply.fail(31, "没有这道题：" + request.param("exerid"));
        }
        Set<Integer> book = MISTAKES.computeIfAbsent(user(request), u -> Collections.synchronizedSet(new LinkedHashSet<>()));
        if (request.intParam("unitid", 0) == MISTAKE_BOOK) {
            book.remove(exerciseId);
        } else {
            book.add(exerciseId);
        }
        return Reply.ok(new JsonArray());
    }

    /** 133: the exercises of the user's mistake book, unanswered, in the order they were added. */
    static Reply mistakeBook(Request request) throws IOException {
        JsonArray rows = new JsonArray();
        for (int id : new ArrayList<>(MISTAKES.getOrDefault(user(request), Collections.emptySet()))) {
            JsonObject exercise = exercise(id);
            if (exercise != null) rows.add(rowWithResult(exercise, null));
        }
        return Reply.ok(rows);
    }
}
