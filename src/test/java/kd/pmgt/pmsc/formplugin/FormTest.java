/*
 * Base of the form tests. open reads example/<name>.json from the working directory, loads it into
 * FormHost and keeps the opened form. model, set, number and logged then use that form, so open
 * must come first in every test.
 */
package kd.pmgt.pmsc.formplugin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.FormHost;

/** Opens a form, as the host does, on the data of one of the example inputs. */
abstract class FormTest {
    FormHost form;

    FormHost open(String example, Object pk, boolean list) {
        try {
            JSONObject input = JSON.parseObject(Files.readString(Path.of("example", example + ".json")));
            FormHost.load(input);
            // A null pk opens a new bill, and list=true opens the list.
            form = FormHost.open(input.getString("form"), pk, list);
            return form;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    IDataModel model() {
        return form.getView().getModel();
    }

    void set(String key, String value) {
        // Row -1 targets a header field; FormHost.value turns the text into a field value for that
        // key.
        form.set(key, FormHost.value(value, key), -1);
    }

    String number(String key) {
        DynamicObject value = (DynamicObject) model().getValue(key);
        return value == null ? null : value.getString("number");
    }

    boolean logged(String line) {
        // Matches a whole log line exactly.
        return FormHost.LOG.contains(line);
    }
}
