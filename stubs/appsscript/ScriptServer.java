/*
 * Stand-in for the Apps Script execution server that SyncService calls, which cannot be had
 * here: an HTTP server on 127.0.0.1 that serves the Script API's run call
 * (POST /v1/scripts/{scriptId}:run) for the functions ping, syncSpreadsheet and deleteSheet. It
 * keeps spreadsheets with their sheets and rows, and answers with the Operation JSON that
 * SyncService parses. SyncService reaches it when the system property script.root.url holds
 * rootUrl().
 */
package appsscript;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class ScriptServer {
    public static class Sheet {
        public final long id;
        public String name;
        public List<List<String>> rows = new ArrayList<>();

        Sheet(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Spreadsheet {
        public final String id;
        public String name;
        public final Map<Long, Sheet> sheets = new LinkedHashMap<>();

        Spreadsheet(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** Raised for the script's own errors; the message starts with ENOENT for missing files. */
    private static class ScriptError extends Exception {
        ScriptError(String message) {
            super(message);
        }
    }

    private final Map<String, Spreadsheet> spreadsheets = new LinkedHashMap<>();
    private int nextSpreadsheet = 1;
    private long nextSheet = 1;
    private HttpServer server;

    public ScriptServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The spreadsheets kept, by id. Callers that change them synchronize on this server. */
    public Map<String, Spreadsheet> spreadsheets() {
        return spreadsheets;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body;
        if (!"POST".equals(exchange.getRequestMethod()) || !path.matches("/v1/scripts/[^/]+:run")) {
            status = 404;
            body = "{\"error\":{\"code\":404,\"message\":\"Not found\"}}";
        } else if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("Bearer ")) {
            status = 401;
            body = "{\"error\":{\"code\":401,\"message\":\"Request is missing the access token\"}}";
        } else {
            InputStream in = exchange.getRequestBody();
            // the client library gzips request bodies unless told not to
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            body = run(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs one ExecutionRequest and returns the Operation. */
    private synchronized String run(String request) {
        try {
            JSONObject execution = new JSONObject(request);
            JSONArray params = execution.optJSONArray("parameters");
            JSONObject result;
            try {
                switch (execution.getString("function")) {
                    case "ping":
                        result = new JSONObject().put("message", "pong");
                        break;
                    case "syncSpreadsheet":
                        result = syncSpreadsheet(params.getString(0), params.getString(1), params.get(2),
                                params.getString(3), params.getJSONArray(5));
                        break;
                    case "deleteSheet":
                        result = deleteSheet(params.getString(0), params.get(1));
                        break;
                    default:
                        throw new ScriptError("Script function not found: " + execution.getString("function"));
                }
            } catch (ScriptError e) {
                JSONObject detail = new JSONObject()
                        .put("@type", "type.googleapis.com/google.apps.script.v1.ExecutionError")
                        .put("errorMessage", e.getMessage())
                        .put("errorType", "ScriptError");
                return new JSONObject().put("done", true).put("error", new JSONObject()
                        .put("code", 3).put("message", "ScriptError")
                        .put("details", new JSONArray().put(detail))).toString();
            }
            // Every run answers at once with done set to true. The real API returns a long-running
            // Operation, though for the run call it is normally already done as well.
            return new JSONObject().put("done", true).put("response", new JSONObject()
                    .put("@type", "type.googleapis.com/google.apps.script.v1.ExecutionResponse")
                    .put("result", result)).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad execution request: " + request, e);
        }
    }

    /**
     * Writes the rows into the sheet: an empty spreadsheet id creates a spreadsheet, an empty
     * sheet id a sheet in it. Ids that name nothing it keeps give ENOENT.
     */
    private JSONObject syncSpreadsheet(String spreadsheetId, String spreadsheetName, Object sheetId, String sheetName,
                                       JSONArray rows) throws JSONException, ScriptError {
        Spreadsheet spreadsheet;
        if (spreadsheetId.isEmpty()) {
            spreadsheet = new Spreadsheet("spreadsheet-" + nextSpreadsheet++, spreadsheetName);
            spreadsheets.put(spreadsheet.id, spreadsheet);
        } else {
            spreadsheet = findSpreadsheet(spreadsheetId);
        }
        Sheet sheet;
        if ("".equals(sheetId)) {
            sheet = new Sheet(nextSheet++, sheetName);
            spreadsheet.sheets.put(sheet.id, sheet);
        } else {
            sheet = findSheet(spreadsheet, sheetId);
        }
        sheet.name = sheetName;
        sheet.rows = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            List<String> row = new ArrayList<>();
            for (int j = 0; j < rows.getJSONArray(i).length(); j++) {
                row.add(rows.getJSONArray(i).getString(j));
            }
            sheet.rows.add(row);
        }
        return new JSONObject().put("id", spreadsheet.id).put("sheetId", sheet.id);
    }

    private JSONObject deleteSheet(String spreadsheetId, Object sheetId) throws JSONException, ScriptError {
        Spreadsheet spreadsheet = findSpreadsheet(spreadsheetId);
        spreadsheet.sheets.remove(findSheet(spreadsheet, sheetId).id);
        return new JSONObject().put("message", "deleted");
    }

    private Spreadsheet findSpreadsheet(String id) throws ScriptError {
        Spreadsheet spreadsheet = spreadsheets.get(id);
        if (spreadsheet == null) {
            throw new ScriptError("ENOENT: no spreadsheet with id " + id);
        }
        return spreadsheet;
    }

    private static Sheet findSheet(Spreadsheet spreadsheet, Object sheetId) throws ScriptError {
        Sheet sheet = sheetId instanceof Number ? spreadsheet.sheets.get(((Number) sheetId).longValue()) : null;
        if (sheet == null) {
            throw new ScriptError("ENOENT: no sheet with id " + sheetId + " in spreadsheet " + spreadsheet.id);
        }
        return sheet;
    }
}
