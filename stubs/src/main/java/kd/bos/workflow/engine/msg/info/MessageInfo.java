// Stand-in of the platform's message-centre message: the values set, by name.
package kd.bos.workflow.engine.msg.info;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageInfo {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Map<String, Object> getValues() {
        return values;
    }

    public void setTag(String tag) {
        values.put("tag", tag);
    }

    public void setTplScene(String tplScene) {
        values.put("tplscene", tplScene);
    }

    public void setUserIds(List<Long> userIds) {
        values.put("userids", userIds);
    }

    public void setType(String type) {
        values.put("type", type);
    }

    public void setEntityNumber(String entityNumber) {
        values.put("entitynumber", entityNumber);
    }

    public void setContentUrl(String contentUrl) {
        values.put("contenturl", contentUrl);
    }

    public void setBizDataId(Long bizDataId) {
        values.put("bizdataid", bizDataId);
    }

    public void setTitle(String title) {
        values.put("title", title);
    }

    public void setContent(String content) {
        values.put("content", content);
    }
}
