// Stand-in for the app's server: the records of each profile, shared by the records and the schedules areas.
package com.lanberel.healthpie.stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Records kept per profile uid; each record is a map of its meta fields as the client reads them. */
class EmrStore {
    final Map<String, List<Map<String, Object>>> recordsByUid = new HashMap<>();
    long nextRecordId = 1;

    List<Map<String, Object>> records(String uid) {
        return recordsByUid.computeIfAbsent(uid, k -> new ArrayList<>());
    }
}
