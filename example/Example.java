/*
 * Does the host's part for one input file: loads its data, opens the form (a stored bill by pk,
 * else a new one) or its list, forwards each step and prints what a user would see after each,
 * then the bill with its entries.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.FormHost;

public class Example {
    public static void main(String[] args) throws Exception {
        JSONObject input = JSON.parseObject(Files.readString(Path.of(args[0])));
        FormHost.load(input);
        FormHost form = FormHost.open(input.getString("form"), FormHost.value(input.get("pk"), "id"), input.getBooleanValue("list"));
        print("open " + input.getString("form") + (input.getBooleanValue("list") ? " list" : " pk=" + input.get("pk")));
        for (Object item : input.getJSONArray("steps")) {
            JSONObject step = (JSONObject) item;
            if (step.containsKey("set")) {
                String key = step.getString("set");
                form.set(key, FormHost.value(step.get("value"), key), step.containsKey("row") ? step.getIntValue("row") : -1);
            } else if (step.containsKey("f7")) {
                form.f7(step.getString("f7"));
            } else if (step.containsKey("click")) {
                form.click(step.getString("click"), FormHost.value(step.get("pk"), "id"));
            } else if (step.containsKey("close")) {
                form.close();
            }
            print(step.toJSONString());
        }
        if (!input.getBooleanValue("list")) {
            System.out.println("== bill ==");
            new TreeMap<>(form.getView().getModel().getDataEntity().values())
                    .forEach((name, value) -> System.out.println(name + " = " + FormHost.describe(value)));
        }
    }

    private static void print(String what) {
        System.out.println("> " + what);
        FormHost.LOG.forEach(line -> System.out.println("  " + line));
        FormHost.LOG.clear();
    }
}
