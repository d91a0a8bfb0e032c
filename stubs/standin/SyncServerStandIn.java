/*
 * Stand-in for the MobileFirst server's sync adapter (SyncAdapter2), which cannot be had here: a
 * small HTTP server on this machine answering POST <root URL>/adapters/SyncAdapter2/syncData. It
 * reads the form field "params" (a JSON array holding the request as one string), keeps what each
 * user sends (new prospects, children, appointments, notes, delta records, FNA records) on top of
 * the seed data it is started with, and computes every section of its answer from the request and
 * that data: server ids for records sent with negative ids, the prospects, appointments and notes
 * changed since the client's last sync dates (in the {schema, data} form), the ids it holds, QAPSR
 * deletes, updates and cache, the child id lists of the prospects with children when asked, the
 * team list, the new sync dates and the sync times. FNA records name their prospect by prospectId
 * and are kept in its fnaData: a base record of another sequence starts a new fnaData (deleted 0
 * unless sent), child records are added to their set; a changed prospect is answered with the
 * fnaData it holds.
 * Seed: {"users": {"<userId>": {"prospects": [{prospectId, prospectRecord, prospectChildRecord,
 * fnaData}], "appointments": [...], "notes": [...], "team": [...]}}}, where the optional fnaData is
 * {baseRecord: {sequence, deleted (0 or 1), ...}, individualRecords, quotesRecords,
 * quotePreferencesRecords, quoteProductsRecords}.
 */
package standin;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncServerStandIn {
    private static final String TAG = "SyncServer";
    private static final String PATH = "/adapters/SyncAdapter2/syncData";
    private static final String[] SYNC_DATES = {"lastMobileFNASyncDate", "lastProspectApptTableSyncDate", "lastProspectChildTableSyncDate",
            "lastProspectNotesTableSyncDate", "lastProspectSyncDate", "lastProspectTableSyncDate"};
    private static final String[] QAPSR = {"qualified", "appointment", "proposal", "sale", "recruit"};
    private static final String[][] FNA_SETS = {{"mobileFNABaseRecord", "baseRecord"}, {"mobileFNAIndividualRecord", "individualRecords"},
            {"mobileFNAQuotesRecord", "quotesRecords"}, {"mobileFNAQuotePreferencesRecord", "quotePreferencesRecords"},
            {"mobileFNAQuoteProductsRecord", "quoteProductsRecords"}};

    private final HttpServer server;
    private final JSONObject users;
    private volatile long delayMillis = 0;

    private SyncServerStandIn(JSONObject seed) throws IOException, JSONException {
        users = seed.getJSONObject("users");
        String now = now();
        for (Iterator<String> names = users.keys(); names.hasNext(); ) {
            JSONObject user = users.getJSONObject(names.next());
            for (String set : new String[] {"prospects", "appointments", "notes", "team", "deltas"}) {
                if (!user.has(set)) {
                    user.put(set, new JSONArray());
                }
                JSONArray records = user.getJSONArray(set);
                for (int i = 0; i < records.length(); i++) {
                    records.getJSONObject(i).put("modified", now);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on a free port of this machine with the given seed data. */
    public static SyncServerStandIn start(JSONObject seed) throws IOException, JSONException {
        SyncServerStandIn syncServer = new SyncServerStandIn(seed);
        syncServer.server.start();
        return syncServer;
    }

    public String getRootURL() {
        return "http://localhost:" + server.getAddress().getPort() + "/Mirenix";
    }

    /** Holds each answer back this long, as a slow network would. */
    public void setDelay(long millis) {
        delayMillis = millis;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            if (!exchange.getRequestURI().getPath().endsWith(PATH)) {
                status = 404;
                answer = "Not found";
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = "POST only";
            } else {
                answer = sync(new JSONObject(new JSONArray(formField(read(exchange.getRequestBody()), "params")).getString(0))).toString();
                Thread.sleep(delayMillis);
            }
        } catch (JSONException | InterruptedException | RuntimeException e) {
            status = 400;
            answer = "Bad request: " + e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    synchronized JSONObject sync(JSONObject request) throws JSONException {
        long begin = System.currentTimeMillis();
        String now = now();
        JSONObject response = new JSONObject();
        String userId = request.optString("userId");
        JSONObject user = users.optJSONObject(userId);
        if (user == null) {
            Log.w(TAG, "syncData refused: unknown user " + userId);
            return response.put("isSuccessful", false)
                    .put("errorInfo", new JSONObject().put("errorOccurred", true).put("clientErrorDisplayMessage", "Unknown user " + userId + "."));
        }
        JSONObject syncData = request.getJSONObject("syncData");
        JSONObject control = syncData.getJSONObject("syncUploadControlRecord");
        JSONArray prospects = user.getJSONArray("prospects");
        JSONArray appointments = user.getJSONArray("appointments");
        JSONArray notes = user.getJSONArray("notes");

        // New records: server ids for the client's negative ids.
        Map<Integer, Integer> prospectIds = new HashMap<Integer, Integer>();
        JSONArray prospectMappings = new JSONArray();
        JSONArray sent = syncData.optJSONArray("prospectRecord");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject record = sent.getJSONObject(i);
            int oldId = record.getInt("prospectId");
            int newId = nextId(prospects, "prospectId");
            record.remove("recordIsNew");
            record.put("prospectId", newId);
            prospects.put(new JSONObject().put("prospectId", newId).put("prospectRecord", record)
                    .put("prospectChildRecord", new JSONArray()).put("modified", now));
            prospectIds.put(oldId, newId);
            prospectMappings.put(new JSONObject().put("oldProspectID", oldId).put("newProspectID", newId));
        }
        sent = syncData.optJSONArray("prospectChildRecord");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject child = sent.getJSONObject(i);
            JSONObject prospect = find(prospects, "prospectId", mapped(prospectIds, child.getInt("prospectId")));
            if (prospect != null) {
                child.remove("recordIsNew");
                child.put("prospectId", prospect.getInt("prospectId"));
                child.put("prospectChildId", nextChildId(prospects));
                prospect.getJSONArray("prospectChildRecord").put(child);
                prospect.put("modified", now);
            }
        }
        JSONArray apptMappings = addNew(syncData.optJSONArray("prospectApptRecord"), appointments, "apptNbr", prospectIds, now,
                "oldProspectApptID", "newProspectApptID");
        JSONArray noteMappings = addNew(syncData.optJSONArray("prospectNotesRecord"), notes, "noteNbr", prospectIds, now,
                "oldNoteNbr", "newNoteNbr");
        JSONArray deltas = syncData.optJSONArray("deltaUpdateRecord");
        for (int i = 0; deltas != null && i < deltas.length(); i++) {
            user.getJSONArray("deltas").put(deltas.get(i));
        }
        int fnaRecords = 0;
        for (String[] set : FNA_SETS) {
            sent = syncData.optJSONArray(set[0]);
            for (int i = 0; sent != null && i < sent.length(); i++, fnaRecords++) {
                JSONObject record = sent.getJSONObject(i);
                JSONObject prospect = find(prospects, "prospectId", mapped(prospectIds, record.getInt("prospectId")));
                if (prospect == null) {
                    continue;
                }
                record.remove("recordIsNew");
                record.put("prospectId", prospect.getInt("prospectId"));
                JSONObject fna = prospect.optJSONObject("fnaData");
                if (set[1].equals("baseRecord")) {
                    JSONObject base = fna == null ? null : fna.optJSONObject("baseRecord");
                    if (base == null || base.getInt("sequence") != record.getInt("sequence")) {
                        prospect.put("fnaData", fna = new JSONObject());
                    }
                    fna.put("baseRecord", record.put("deleted", record.optInt("deleted")));
                } else if (fna != null) {
                    fna.put(set[1], fna.has(set[1]) ? fna.getJSONArray(set[1]).put(record) : new JSONArray().put(record));
                }
                prospect.put("modified", now);
            }
        }

        // Prospects: the changed ones in full, QAPSR deletes, updates and cache.
        List<JSONObject> changedProspects = new ArrayList<JSONObject>();
        JSONObject validChildIds = new JSONObject();
        JSONArray cacheRows = new JSONArray();
        for (int i = 0; i < prospects.length(); i++) {
            JSONObject prospect = prospects.getJSONObject(i);
            JSONObject record = prospect.getJSONObject("prospectRecord");
            if (changedSince(prospect, control, "lastProspectTableSyncDate")) {
                changedProspects.add(new JSONObject().put("prospectId", prospect.getInt("prospectId")).put("qapsrHash", qapsrHash(record))
                        .put("hasNewRecords", 0).put("prospectRecord", record).put("prospectChildRecord", prospect.getJSONArray("prospectChildRecord"))
                        .putOpt("fnaData", prospect.optJSONObject("fnaData")));
            }
            JSONArray childIds = new JSONArray();
            JSONArray children = prospect.getJSONArray("prospectChildRecord");
            for (int c = 0; c < children.length(); c++) {
                // as id strings, the form the client's syncChildIds documents
                childIds.put(String.valueOf(children.getJSONObject(c).getInt("prospectChildId")));
            }
            if (childIds.length() > 0) {
                validChildIds.put(String.valueOf(prospect.getInt("prospectId")), childIds);
            }
            JSONArray row = new JSONArray().put(prospect.getInt("prospectId"));
            for (String status : QAPSR) {
                row.put(record.getInt(status));
            }
            cacheRows.put(row);
        }
        JSONArray deletes = new JSONArray();
        JSONObject updates = new JSONObject();
        JSONObject clientHashes = syncData.optJSONObject("qapsrControlRecord");
        for (Iterator<String> ids = clientHashes == null ? new ArrayList<String>().iterator() : clientHashes.keys(); ids.hasNext(); ) {
            String id = ids.next();
            int prospectId = Integer.parseInt(id);
            JSONObject prospect = find(prospects, "prospectId", prospectId);
            if (prospectId < 0) {
                continue;
            }
            if (prospect == null) {
                deletes.put(prospectId);
            } else if (qapsrHash(prospect.getJSONObject("prospectRecord")) != clientHashes.getInt(id)) {
                JSONObject status = new JSONObject();
                for (String name : QAPSR) {
                    status.put(name, prospect.getJSONObject("prospectRecord").getInt(name));
                }
                updates.put(id, status);
            }
        }
        JSONArray cacheSchema = new JSONArray().put("prospectId");
        for (String status : QAPSR) {
            cacheSchema.put(status);
        }

        JSONObject syncControl = new JSONObject();
        for (String date : SYNC_DATES) {
            syncControl.put(date, now);
        }
        JSONObject syncTimes = syncData.getJSONObject("syncTimes");
        for (String phase : new String[] {"build", "send", "process"}) {
            syncTimes.getJSONObject(phase).put("wl", new JSONObject().put("begin", begin).put("end", System.currentTimeMillis()));
        }
        JSONArray apptIds = new JSONArray();
        for (int i = 0; i < appointments.length(); i++) {
            apptIds.put(new JSONObject().put("apptNbr", appointments.getJSONObject(i).getInt("apptNbr")));
        }
        JSONArray noteIds = new JSONArray();
        for (int i = 0; i < notes.length(); i++) {
            noteIds.put(notes.getJSONObject(i).getInt("noteNbr"));
        }

        response.put("isSuccessful", true)
                .put("errorInfo", new JSONObject().put("errorOccurred", false).put("clientErrorDisplayMessage", ""))
                .put("syncTimes", syncTimes)
                .put("syncControlRecord", syncControl)
                .put("prospectIDOldToNew", prospectMappings)
                .put("prospectApptIDOldToNew", apptMappings)
                .put("prospectNotesIDOldToNew", noteMappings)
                .put("contactData", compress(changedProspects))
                .put("prospectApptRecord", compress(changedSince(appointments, control, "lastProspectApptTableSyncDate")))
                .put("prospectNotesRecord", compress(changedSince(notes, control, "lastProspectNotesTableSyncDate")))
                .put("teamTabAgentInfoRecord", compress(changedSince(user.getJSONArray("team"), null, null)))
                .put("prospectApptIDs", apptIds)
                .put("prospectNotesIDs", noteIds)
                .put("prospectQapsrRecord", new JSONObject().put("deletes", deletes).put("updates", updates)
                        .put("cache", new JSONObject().put("schema", cacheSchema).put("data", cacheRows)));
        if (control.optBoolean("returnProspectChildIDList")) {
            response.put("prospectChildValidIds", validChildIds);
        }
        Log.i(TAG, "syncData for " + userId + ": " + prospectMappings.length() + " new prospect(s), " + apptMappings.length()
                + " new appointment(s), " + noteMappings.length() + " new note(s), " + fnaRecords + " FNA record(s); sending " + changedProspects.size() + " prospect(s), "
                + deletes.length() + " delete(s), " + updates.length() + " QAPSR update(s)");
        return response;
    }

    /** Adds the records sent with negative ids under new server ids; answers the old-to-new pairs. */
    private JSONArray addNew(JSONArray sent, JSONArray held, String idName, Map<Integer, Integer> prospectIds, String now,
                             String oldName, String newName) throws JSONException {
        JSONArray mappings = new JSONArray();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject record = sent.getJSONObject(i);
            int oldId = record.getInt(idName);
            int newId = oldId < 0 ? nextId(held, idName) : oldId;
            for (String prospectField : new String[] {"prospectId", "clientId"}) {
                if (record.has(prospectField)) {
                    record.put(prospectField, mapped(prospectIds, record.getInt(prospectField)));
                }
            }
            record.remove("recordIsNew");
            record.put(idName, newId).put("modified", now);
            held.put(record);
            if (oldId != newId) {
                mappings.put(new JSONObject().put(oldName, oldId).put(newName, newId));
            }
        }
        return mappings;
    }

    private static boolean changedSince(JSONObject record, JSONObject control, String dateName) {
        return control == null || record.optString("modified").compareTo(control.optString(dateName)) > 0;
    }

    private static List<JSONObject> changedSince(JSONArray records, JSONObject control, String dateName) throws JSONException {
        List<JSONObject> changed = new ArrayList<JSONObject>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = new JSONObject(records.getJSONObject(i).toString());
            if (changedSince(record, control, dateName)) {
                record.remove("modified");
                changed.add(record);
            }
        }
        return changed;
    }

    /** The {schema, data} form: nested objects and lists of objects become nested schemas. */
    static JSONObject compress(List<JSONObject> records) throws JSONException {
        JSONArray schema = schemaOf(records);
        JSONArray data = new JSONArray();
        for (JSONObject record : records) {
            data.put(row(record, schema));
        }
        return new JSONObject().put("schema", schema).put("data", data);
    }

    private static JSONArray schemaOf(List<JSONObject> records) throws JSONException {
        Map<String, List<JSONObject>> fields = new LinkedHashMap<String, List<JSONObject>>();
        for (JSONObject record : records) {
            for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = record.get(key);
                String name = value instanceof JSONArray ? "_" + key : value instanceof JSONObject ? "." + key : key;
                if (!fields.containsKey(name)) {
                    fields.put(name, new ArrayList<JSONObject>());
                }
                if (value instanceof JSONObject) {
                    fields.get(name).add((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) value).length(); i++) {
                        fields.get(name).add(((JSONArray) value).getJSONObject(i));
                    }
                }
            }
        }
        JSONArray schema = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> field : fields.entrySet()) {
            String name = field.getKey();
            if (name.startsWith("_")) {
                schema.put(new JSONObject().put(name, schemaOf(field.getValue())));
            } else if (name.startsWith(".")) {
                schema.put(new JSONObject().put(name.substring(1), schemaOf(field.getValue())));
            } else {
                schema.put(name);
            }
        }
        return schema;
    }

    private static JSONArray row(JSONObject record, JSONArray schema) throws JSONException {
        JSONArray row = new JSONArray();
        for (int i = 0; i < schema.length(); i++) {
            Object item = schema.get(i);
            if (item instanceof String) {
                row.put(record.has((String) item) ? record.get((String) item) : JSONObject.NULL);
                continue;
            }
            String key = ((JSONObject) item).keys().next();
            JSONArray subSchema = ((JSONObject) item).getJSONArray(key);
            if (key.startsWith("_")) {
                JSONArray list = record.optJSONArray(key.substring(1));
                JSONArray rows = new JSONArray();
                for (int c = 0; list != null && c < list.length(); c++) {
                    rows.put(row(list.getJSONObject(c), subSchema));
                }
                row.put(rows);
            } else {
                JSONObject nested = record.optJSONObject(key);
                row.put(nested == null ? new JSONArray() : row(nested, subSchema));
            }
        }
        return row;
    }

    /** The same hash the client keeps: 100000 plus the five statuses as decimal digits. */
    private static int qapsrHash(JSONObject record) throws JSONException {
        return 100000 + record.getInt("qualified") * 10000 + record.getInt("appointment") * 1000 + record.getInt("proposal") * 100
                + record.getInt("sale") * 10 + record.getInt("recruit");
    }

    private static int mapped(Map<Integer, Integer> ids, int id) {
        return ids.containsKey(id) ? ids.get(id) : id;
    }

    private static JSONObject find(JSONArray records, String idName, int id) throws JSONException {
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).getInt(idName) == id) {
                return records.getJSONObject(i);
            }
        }
        return null;
    }

    private static int nextId(JSONArray records, String idName) throws JSONException {
        int max = 0;
        for (int i = 0; i < records.length(); i++) {
            max = Math.max(max, records.getJSONObject(i).getInt(idName));
        }
        return max + 1;
    }

    private static int nextChildId(JSONArray prospects) throws JSONException {
        int max = 0;
        for (int i = 0; i < prospects.length(); i++) {
            JSONArray children = prospects.getJSONObject(i).getJSONArray("prospectChildRecord");
            for (int c = 0; c < children.length(); c++) {
                max = Math.max(max, children.getJSONObject(c).getInt("prospectChildId"));
            }
        }
        return max + 1;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS").format(new Date());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static String formField(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        throw new IllegalArgumentException("No form field " + name);
    }
}
