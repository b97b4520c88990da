// Stand-in for the usage servers: NPMonitor's upload endpoint (a POST of one JSON report, at the setting
// npmonitor.url) and the insight tracking endpoint (a GET of one hit, its fields in the query).
package stubs;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MonitorRoutes {

    private final Backend backend;

    /** Every NPMonitor report received, in order. */
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());

    /** The query of every tracking hit received, in order. */
    public final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

    /** How many more requests (of either endpoint) are answered 200; every later one gets 500. */
    public volatile int answersBeforeFailure = Integer.MAX_VALUE;

    MonitorRoutes(Backend backend) {
        this.backend = backend;
    }

    void install() {
        backend.route("npmonitor/upload", request -> {
            reports.add(new JSONObject(request.body));
            return answer();
        });
        backend.route("tracking/hit", request -> {
            StringBuilder query = new StringBuilder();
            request.query.forEach((k, v) -> query.append(query.length() == 0 ? "" : "&").append(k).append('=').append(v));
            hits.add(query.toString());
            return answer();
        });
    }

    private synchronized Backend.Reply answer() {
        if (answersBeforeFailure <= 0) {
            return Backend.Reply.status(500);
        }
        answersBeforeFailure--;
        return Backend.Reply.text("text/plain; charset=UTF-8", "ok");
    }
}
