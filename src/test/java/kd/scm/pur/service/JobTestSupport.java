/*
 * Base for the job tests. given writes the data file from JSON text, run starts one Host command
 * on it, and data and bill read the file back afterwards. Each test gets a fresh temporary
 * directory, so given must come before run and the reads, and tests share no data.
 */
package kd.scm.pur.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Host;

/**
 * Runs jobs the way the platform starts them: through the Host, on a data file written from JSON text.
 * After a run, {@link #data()} reads the data file back, as the next job would see it.
 */
public abstract class JobTestSupport {
    /**
     * JUnit injects a new directory before each test, and every helper resolves the same data.json
     * inside it.
     */
    @TempDir
    Path dir;

    /** Writes the data file; the JSON may use single quotes. */
    protected void given(String json) throws IOException {
        Files.write(file(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs one Host command on the data file, e.g. run("service", "IBillGenericService", "getLongList", "[[1]]"). */
    protected JSONObject run(String... command) {
        // The file path goes first and the command words follow, so run("kdtx", "X", "{}") passes
        // [path, kdtx, X, {}] to Host.run.
        String[] args = new String[command.length + 1];
        args[0] = file().toString();
        System.arraycopy(command, 0, args, 1, command.length);
        return Host.run(args);
    }

    /** The data file as the run left it. */
    protected JSONObject data() throws IOException {
        // OrderedField keeps the keys in file order, which matters where tests compare whole rows
        // as strings.
        return JSON.parseObject(new String(Files.readAllBytes(file()), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /** The stored bill of an entity with this id, read back from the data file. */
    protected JSONObject bill(String entity, long id) throws IOException {
        JSONArray bills = data().getJSONArray(entity);
        // A missing entity list leaves bills null, which stops the loop at once, so the method
        // returns null instead of throwing.
        for (int i = 0; bills != null && i < bills.size(); i++) {
            if (bills.getJSONObject(i).getLongValue("id") == id) {
                return bills.getJSONObject(i);
            }
        }
        return null;
    }

    private Path file() {
        return dir.resolve("data.json");
    }
}
