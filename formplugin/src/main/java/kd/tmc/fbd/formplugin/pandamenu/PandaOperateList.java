/*
 * Shows a pick list of operations passed in by the calling page and sends the chosen ones back.
 * When new data is created, the JSON map of all operations fills one entry row per operation. The
 * indexes of rows already named in the selection string are saved to the page cache as
 * comma-separated text. After binding, that text is read back and those grid rows are selected.
 * Clicking OK returns the name and number of each selected row to the parent and closes the view.
 */
package kd.tmc.fbd.formplugin.pandamenu;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 获取当前实体类下包含操作
 */
public class PandaOperateList extends AbstractBillPlugIn {

    private static final String CONTROL_ENTITY_LIST = "entitylist";
    private static final String FIELD_OPERATION_NAME = "operationname";
    private static final String FIELD_OPERATION_NUMBER = "operationnumber";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取前页传递的参数
        FormShowParameter param = getView().getFormShowParameter();
        String selectedOperation = (String) param.getCustomParam("billcheck");
        String json = (String) param.getCustomParam("billcheckAll");
        Map<String, String> billMap = new HashMap<>(16);
        // The JSON is read as a map from operation number to operation name; the empty HashMap
        // only supplies the target class.
        Map<String, String> operationMap = (Map<String, String>) SerializationUtils.fromJsonString(json, billMap.getClass());
        // Rows 0 through size-1 are written below, so only size-1 rows are added to the row the
        // entry is expected to hold already; an empty map adds none and caches an empty string.
        if (operationMap.size() > 1) {
            // 创建实体行
            this.getModel().batchCreateNewEntryRow(
                    CONTROL_ENTITY_LIST,
                    operationMap.size() - 1);
        }
        // 显示操作编码和操作名称
        int i = 0;
        List<Integer> selectRowList = new ArrayList<>();
        // Rows follow the map's iteration order, and the selected indexes are taken in the same
        // pass, so they match the rows written.
        for (Map.Entry<String, String> operation : operationMap.entrySet()) {
            String key = operation.getKey();
            this.getModel().setValue(FIELD_OPERATION_NAME, operation.getValue(), i);
            this.getModel().setValue(FIELD_OPERATION_NUMBER, key, i);
            // 选中行
            if (selectedOperation.contains(StringUtils.wrap(key, ","))) {
                selectRowList.add(i);
            }
            i++;
        }
        this.getPageCache().put("selectRows", transformListToString(selectRowList));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String selectRows = this.getPageCache().get("selectRows");
        // A blank cache value gives null, so no rows are selected.
        int[] selectRowArr = transformStringToArr(selectRows);
        if (selectRowArr != null && selectRowArr.length > 0) {
            AbstractGrid grid = this.getView().getControl(CONTROL_ENTITY_LIST);
            grid.selectRows(selectRowArr, 0);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            this.getView().returnDataToParent(this.getSelectData());
            this.getView().close();
        }
    }

    /**
     * 返回选中的实体数据
     */
    private List<Map<String, String>> getSelectData() {
        AbstractGrid entryList = this.getView().getControl(CONTROL_ENTITY_LIST);
        // Only the rows selected in the grid when OK is clicked are returned, whatever was
        // preselected.
        int[] rows = entryList.getEntryState().getSelectedRows();
        List<Map<String, String>> returnData = new ArrayList<>(rows.length);
        for (int row : rows) {
            Map<String, String> ret = new HashMap<>(4);
            String operationName = (String) this.getModel().getValue(FIELD_OPERATION_NAME, row);
            String operationNumber = (String) this.getModel().getValue(FIELD_OPERATION_NUMBER, row);
            ret.put("operationName", operationName);
            ret.put("operationNumber", operationNumber);
            returnData.add(ret);
        }
        return returnData;
    }

    /**
     * Joins indexes with commas, so [0, 2] becomes 0,2; a null or empty list gives an empty
     * string.
     */
    private String transformListToString(List<Integer> list) {
        StringBuilder res = new StringBuilder();
        if (list == null || list.isEmpty()) {
            return res.toString();
        }
        res.append(list.get(0));
        for (int i = 1; i < list.size(); i++) {
            res.append(',');
            res.append(list.get(i));
        }
        return res.toString();
    }

    /**
     * Reverses transformListToString; a piece that is not a number becomes 0 through
     * NumberUtils.toInt, and blank input gives null.
     */
    private int[] transformStringToArr(String str) {
        if (StringUtils.isBlank(str)) {
            return null;
        }
        String[] split = str.split(",");
        int[] res = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            res[i] = NumberUtils.toInt(split[i].trim());
        }
        return res;
    }
}
