// Stand-in of the platform's user service over the stored bos_user records; a user's jobs are
// the rows of its entryentity (dpt, position, ispartjob), the main one not a part-time job.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    /** The stored users of the ids, each as the asked fields with their values. */
    public static List<Map<String, Object>> get(List<Long> userIds, String[] fields, Object options) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (Long userId : userIds) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            if (user != null) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String field : fields) {
                    values.put(field, user.get(field));
                }
                users.add(values);
            }
        }
        return users;
    }

    public static long getUserMainOrgId(long userId) {
        DynamicObject job = mainJob(userId);
        return job == null ? 0L : job.getLong("dpt");
    }

    public static List<Map<Long, Long>> getUserMainOrgId(List<Long> userIds) {
        List<Map<Long, Long>> orgs = new ArrayList<>();
        for (Long userId : userIds) {
            Map<Long, Long> org = new HashMap<>();
            org.put(userId, getUserMainOrgId(userId));
            orgs.add(org);
        }
        return orgs;
    }

    public static String getUserMainJob(long userId) {
        DynamicObject job = mainJob(userId);
        return job == null ? "" : job.getString("position");
    }

    public static Map<Long, String> getUserMainJob(List<Long> userIds) {
        Map<Long, String> jobs = new HashMap<>();
        userIds.forEach(userId -> jobs.put(userId, getUserMainJob(userId)));
        return jobs;
    }

    private static DynamicObject mainJob(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            return null;
        }
        return user.getDynamicObjectCollection("entryentity").stream()
            .filter(job -> !job.getBoolean("ispartjob")).findFirst().orElse(null);
    }
}
