/*
 * Stand-in for the host platform's form runtime. It fills the in-memory store from an input,
 * opens a form or its list from the metadata in forms/<formId>.json (creating the plug-ins in
 * their order, then registerListener, beforeBindData, afterBindData), and forwards what a user
 * does: a value set, an F7 click, a list link click, closing. An exception out of a plug-in's
 * event is shown as an error message, as the host does. What a user would see goes to LOG.
 */
package kd.bos.mvc;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class FormHost {
    /** What a user would see, in order. */
    public static final List<String> LOG = new ArrayList<>();
    private static final String DATE = "yyyy-MM-dd";

    private final String formId;
    private final JSONObject meta;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final BillView view;

    private FormHost(String formId, Object pk, boolean list) {
        this.formId = formId;
        this.meta = metadata(formId);
        DynamicObject data;
        if (pk != null) {
            data = BusinessDataServiceHelper.loadSingle(pk, formId);
        } else {
            data = new DynamicObject(DynamicObjectType.of(formId));
            data.set("id", 0L);
            data.set("billstatus", "A");
        }
        BillModel model = new BillModel(data, meta, plugins);
        Map<String, Control> controls = new LinkedHashMap<>();
        meta.getJSONObject("basedata").forEach((key, entity) -> controls.put(key, new BasedataEdit(key, (String) entity)));
        meta.getJSONArray("treegrids").forEach(key -> controls.put((String) key, new TreeEntryGrid((String) key)));
        this.view = new BillView(model, controls);
        for (Object name : meta.getJSONArray(list ? "listPlugins" : "plugins")) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName((String) name).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
    }

    /** Opens a stored bill by pk, or a new bill when pk is null, or the form's list. */
    public static FormHost open(String formId, Object pk, boolean list) {
        FormHost form = new FormHost(formId, pk, list);
        EventObject event = new EventObject(form.view);
        // Opening raises only registerListener, and for a bill beforeBindData and afterBindData,
        // in this stub; the platform also raises other opening events, such as afterCreateNewData
        // for a new bill, which no plug-in receives here.
        form.act(() -> {
            form.plugins.forEach(plugin -> plugin.registerListener(event));
            if (!list) {
                form.plugins.forEach(plugin -> plugin.beforeBindData(event));
                form.plugins.forEach(plugin -> plugin.afterBindData(event));
            }
        });
        return form;
    }

    public BillView getView() {
        return view;
    }

    public void set(String key, Object value, int row) {
        act(() -> view.getModel().setValue(key, value, row));
    }

    /** An F7 click: the field's listeners may narrow or cancel the list of its entity. */
    public void f7(String key) {
        act(() -> {
            BasedataEdit field = view.getControl(key);
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId(field.getEntity());
            BeforeF7SelectEvent event = new BeforeF7SelectEvent(field,
                    view.getModel().getDataEntity().getDynamicObjectType().getProperty(key), parameter);
            for (BeforeF7SelectListener listener : field.getListeners()) {
                listener.beforeF7Select(event);
            }
            if (event.isCancel()) {
                LOG.add("F7 " + key + ": cancelled");
                return;
            }
            List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
            DynamicObject[] rows = BusinessDataServiceHelper.load(field.getEntity(), "id", filters.toArray(new QFilter[0]));
            LOG.add("F7 " + key + ": list " + field.getEntity() + " f7style=" + parameter.getF7Style()
                    + " params=" + JSON.toJSONString(parameter.getCustomParams()) + " rows=" + describe(List.of(rows)));
        });
    }

    /** A click on a link column of the list, on the row of the bill with this pk. */
    public void click(String field, Object pk) {
        act(() -> {
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(new BillList(formId, pk)), field);
            plugins.forEach(plugin -> ((AbstractListPlugin) plugin).billListHyperLinkClick(args));
            if (!args.isCancel()) {
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(formId);
                parameter.setPkId(pk);
                view.showForm(parameter);
            }
        });
    }

    public void close() {
        act(() -> {
            BeforeClosedEvent event = new BeforeClosedEvent(view);
            plugins.forEach(plugin -> plugin.beforeClosed(event));
            DynamicObject data = view.getModel().getDataEntity();
            List<String> changed = data.getDynamicObjectType().getProperties().stream()
                    .filter(property -> data.getDataEntityState().isBizChanged(property.getOrdinal()))
                    .map(DynamicProperty::getName).collect(Collectors.toList());
            LOG.add("closed: skipNoField=" + event.isSkipNoField() + " dataChanged=" + ((BillModel) view.getModel()).getDataChanged()
                    + " bizChanged=" + changed);
        });
    }

    private void act(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            LOG.add("error: " + e.getMessage());
        }
    }

    private static JSONObject metadata(String formId) {
        try (InputStream in = FormHost.class.getResourceAsStream("/forms/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no form metadata for " + formId);
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Empties the store and the log, then takes the input's user, system parameters and data. */
    public static void load(JSONObject input) {
        BusinessDataServiceHelper.clear();
        LOG.clear();
        RequestContext.get().setCurrUserId(input.getLongValue("user"));
        JSONObject params = input.getJSONObject("params");
        SystemParamServiceHelper.setParameters(params == null ? Map.of() : params);
        JSONObject data = input.getJSONObject("data");
        data.forEach((entity, rows) -> ((JSONArray) rows).forEach(row -> {
            DynamicObject record = new DynamicObject(DynamicObjectType.of(entity));
            Object pk = value(((JSONObject) row).get("id"), "id");
            record.set("id", pk);
            BusinessDataServiceHelper.stored(entity).put(pk, record);
        }));
        data.forEach((entity, rows) -> ((JSONArray) rows).forEach(row -> {
            JSONObject fields = (JSONObject) row;
            fill(BusinessDataServiceHelper.stored(entity).get(value(fields.get("id"), "id")), fields);
        }));
    }

    private static void fill(DynamicObject record, JSONObject fields) {
        fields.forEach((name, json) -> record.set(name, value(json, name)));
    }

    /**
     * An input value: "@entity:id" a stored record, a yyyy-MM-dd string a date, a number with a
     * point a BigDecimal, another number a Long, an array of objects an entry.
     */
    public static Object value(Object json, String name) {
        if (json instanceof String && ((String) json).startsWith("@")) {
            String[] ref = ((String) json).substring(1).split(":");
            Long pk = Long.valueOf(ref[1]);
            DynamicObject record = BusinessDataServiceHelper.stored(ref[0]).get(pk);
            if (record == null) {
                record = new DynamicObject(DynamicObjectType.of(ref[0]));
                record.set("id", pk);
            }
            return record;
        }
        if (json instanceof String && ((String) json).matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat(DATE).parse((String) json);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        if (json instanceof Integer || json instanceof Long) {
            return ((Number) json).longValue();
        }
        if (json instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.of(name));
            ((JSONArray) json).forEach(row -> fill(rows.addNew(), (JSONObject) row));
            return rows;
        }
        return json;
    }

    /** A readable form of a value: a record by entity, pk and number; an entry row by row, each with its fields. */
    public static String describe(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) value;
            Object number = record.values().get("number");
            return "@" + record.getDynamicObjectType().getName() + ":" + record.getPkValue() + (number == null ? "" : "(" + number + ")");
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(row -> new TreeMap<>(row.values()).entrySet().stream()
                    .map(field -> field.getKey() + "=" + describe(field.getValue())).collect(Collectors.joining(", ", "\n    {", "}")))
                    .collect(Collectors.joining());
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(FormHost::describe).collect(Collectors.joining(", ", "[", "]"));
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE).format((Date) value);
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }
}
