/*
 * Stand-in server (see StandInServer): 课文点读, the sections of a unit (112 diandu2/getddsection) and the dialogue of a
 * section (113 diandu2/getdialog), answered from the data set's diandu.json; the audio, pictures and avatars they
 * name are served from files/.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Locale;

final class DianduApi {
    private DianduApi() {
    }

    static void register() {
        StandInServer.register("/v3/diandu2/getddsection", DianduApi::sections);
        StandInServer.register("/v3/diandu2/getdialog", DianduApi::dialog);
    }

    /** 112: the sections of the unit asked, as objects of SectionData's fields. */
    static Reply sections(Request request) throws IOException {
        int unitId = request.intParam("unitid", 0);
        JsonArray data = unit(unitId);
        JsonArray sections = new JsonArray();
        for (int i = 0; data != null && i < data.size(); i++) {
            JsonObject item = data.get(i).getAsJsonObject();
            JsonObject section = new JsonObject();
            section.addProperty("_id", unitId * 10 + i + 1);
            for (String name : new String[]{"sectionname", "sectioncn", "page_start", "page_end", "photo"}) {
                section.add(name, item.get(name));
            }
            section.addProperty("photourl", StandInServer.fileUrl(item.get("photo").getAsString()));
            sections.add(section);
        }
        return Reply.ok(sections);
    }

    /**
     * 113: the lines of the section asked, rows of 23 columns: [id, English, "", Chinese, audio, its URL, start s,
     * end s, 0, 0, 0, "", "", "", no analysis audio (14-17), scored, role, role in Chinese, avatar, its URL].
     */
    static Reply dialog(Request request) throws IOException {
        int sectionId = request.intParam("sectionid", 0);
        JsonArray data = unit(sectionId / 10);
        int index = sectionId % 10 - 1;
        if (data == null || index < 0 || index >= data.size()) {
            return Reply.fail(12, "没有这一节：" + request.param("sectionid"));
        }
        JsonObject section = data.get(index).getAsJsonObject();
        String audio = section.get("audio").getAsString();
        JsonArray rows = new JsonArray();
        JsonArray lines = section.getAsJsonArray("lines");
        for (int i = 0; i < lines.size(); i++) {
            JsonArray line = lines.get(i).getAsJsonArray();
            String avatar = line.get(2).getAsString();
            rows.add(Reply.array(sectionId * 100 + i + 1, line.get(3), "", line.get(4), audio, StandInServer.fileUrl(audio),
                    seconds(line.get(5)), seconds(line.get(6)), 0, 0, 0, "", "", "", "", "", "", "",
                    line.get(7), line.get(0), line.get(1), avatar, StandInServer.fileUrl(avatar)));
        }
        return Reply.ok(rows);
    }

    /** The sections of a unit by its _id, or null for a unit without point-reading data. */
    private static JsonArray unit(int unitId) throws IOException {
        JsonObject units = StandInServer.json("diandu.json").getAsJsonObject().getAsJsonObject("units");
        JsonElement unit = units.get(String.valueOf(unitId));
        return unit == null ? null : unit.getAsJsonArray();
    }

    private static String seconds(JsonElement value) {
        return String.format(Locale.ROOT, "%.1f", value.getAsDouble());
    }
}
