/*
 * Checks the merge end to end by calling MergeSwaggerJson.main with --srcPath, --destPath and
 * --fileName arguments that point into a JUnit temporary folder, then parsing the file it writes.
 * Each test writes small Swagger-style JSON files into dir/src through write, runs the merge
 * through run or merged, and asserts on the tags array and the paths and definitions objects.
 * Together the tests fix which files are picked up, how sections from several files combine, what
 * a missing source folder does, and how source charsets carry into the output.
 */
package com.sensetime.fis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as a user does and reads the file it writes.
 */
class MergeSwaggerJsonTest {

    /**
     * Used both to decode the output when no source has a BOM or UTF-8 text and to encode the GBK
     * source file.
     */
    private static final Charset GBK = Charset.forName("GBK");

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so files from one test
     * never reach another.
     */
    @TempDir
    Path dir;

    /**
     * Builds a minimal document with one tag, one path and one definition, all taken from name;
     * for users it yields tag users, path /users whose get summary is "list users", and definition
     * usersModel.
     */
    private static String swagger(String name) {
        return "{\"swagger\":\"2.0\",\"tags\":[{\"name\":\"" + name + "\"}],"
                + "\"paths\":{\"/" + name + "\":{\"get\":{\"summary\":\"list " + name + "\"}}},"
                + "\"definitions\":{\"" + name + "Model\":{\"type\":\"object\"}}}";
    }

    /**
     * Walks paths, then /name, then get, then summary; if any level is missing the walk throws, so
     * a lost path fails the test.
     */
    private static String summary(JsonObject out, String name) {
        return out.getAsJsonObject("paths").getAsJsonObject("/" + name)
                .getAsJsonObject("get").get("summary").getAsString();
    }

    private void write(String file, byte[] bytes) throws IOException {
        Files.createDirectories(dir.resolve("src"));
        Files.write(dir.resolve("src").resolve(file), bytes);
    }

    private void run(String srcPath) {
        // The trailing slash is added because destPath must end in a separator.
        MergeSwaggerJson.main(new String[] {"--srcPath=" + srcPath,
                "--destPath=" + dir.resolve("out") + "/", "--fileName=merged.json"});
    }

    /**
     * Merges the files written to src; a source folder without BOM or UTF-8 text is written as GBK.
     */
    private JsonObject merged() throws IOException {
        run(dir.resolve("src").toString());
        return JsonParser.parseString(Files.readString(dir.resolve("out/merged.json"), GBK))
                .getAsJsonObject();
    }

    @Test
    void mergesTagsPathsAndDefinitionsOfEveryJsonFile() throws IOException {
        for (String name : new String[] {"users", "orders", "items"}) {
            write(name + ".json", swagger(name).getBytes(StandardCharsets.UTF_8));
        }
        // This .txt file sits in the same folder and must be skipped, which the counts of three
        // below confirm.
        write("notes.txt", swagger("notes").getBytes(StandardCharsets.UTF_8));

        JsonObject out = merged();

        assertEquals("2.0", out.get("swagger").getAsString());
        assertEquals("Acme Sentry OpenAPI", out.getAsJsonObject("info").get("title").getAsString());
        assertEquals("localhost:8088", out.get("host").getAsString());
        assertEquals(3, out.getAsJsonArray("tags").size());
        assertEquals(3, out.getAsJsonObject("paths").size());
        assertEquals(3, out.getAsJsonObject("definitions").size());
        for (String name : new String[] {"users", "orders", "items"}) {
            assertEquals(1, out.getAsJsonArray("tags").asList().stream()
                    .filter(tag -> tag.getAsJsonObject().get("name").getAsString().equals(name)).count());
            assertEquals("list " + name, summary(out, name));
            assertEquals("object", out.getAsJsonObject("definitions").getAsJsonObject(name + "Model")
                    .get("type").getAsString());
        }
    }

    @Test
    void singleFileKeepsItsSections() throws IOException {
        write("pets.json", swagger("pets").getBytes(StandardCharsets.UTF_8));

        JsonObject out = merged();
        JsonObject in = JsonParser.parseString(swagger("pets")).getAsJsonObject();

        // JsonElement.equals compares the whole tree, so each section must come through unchanged.
        assertEquals(in.get("tags"), out.get("tags"));
        assertEquals(in.get("paths"), out.get("paths"));
        assertEquals(in.get("definitions"), out.get("definitions"));
    }

    @Test
    void singleFileLackingASectionGetsAnEmptyOne() throws IOException {
        write("alone.json", "{\"paths\":{}}".getBytes(StandardCharsets.UTF_8));

        JsonObject out = merged();

        assertEquals(0, out.getAsJsonArray("tags").size());
        assertEquals(0, out.getAsJsonObject("definitions").size());
    }

    @Test
    void mergesFilesThatLackOrEmptyASection() throws IOException {
        // Each section is in one file only, so the first and the last file read lack some.
        write("a.json", "{\"tags\":[{\"name\":\"a\"}],\"definitions\":{}}".getBytes(StandardCharsets.UTF_8));
        write("b.json", "{\"paths\":{\"/b\":{}}}".getBytes(StandardCharsets.UTF_8));
        write("c.json", "{\"definitions\":{\"C\":{}}}".getBytes(StandardCharsets.UTF_8));

        JsonObject out = merged();

        assertEquals("a", out.getAsJsonArray("tags").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(1, out.getAsJsonArray("tags").size());
        assertEquals(1, out.getAsJsonObject("paths").size());
        assertEquals(1, out.getAsJsonObject("definitions").size());
    }

    @Test
    void missingSourcePathWritesNothing() {
        // The source folder is never created, and the output folder must not exist afterwards
        // either.
        run(dir.resolve("missing").toString());

        assertFalse(Files.exists(dir.resolve("out")));
    }

    @Test
    void readsUtf8AndUtf16FilesWithBom() throws IOException {
        // One file gets an explicit UTF-8 BOM; Java's UTF_16 encoder gives the other a big-endian
        // BOM, FE FF.
        write("utf8.json", ("\uFEFF" + swagger("用户")).getBytes(StandardCharsets.UTF_8));
        write("utf16.json", swagger("订单").getBytes(StandardCharsets.UTF_16));

        // The output takes the charset of the last file read, which listFiles does not fix.
        run(dir.resolve("src").toString());
        byte[] written = Files.readAllBytes(dir.resolve("out/merged.json"));
        // A first byte of 0xFE marks the UTF-16 BOM; any other first byte means the output is
        // decoded as UTF-8.
        Charset charset = written[0] == (byte) 0xFE ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8;
        JsonObject out = JsonParser.parseString(new String(written, charset)).getAsJsonObject();

        assertEquals(2, out.getAsJsonArray("tags").size());
        assertEquals("list 用户", summary(out, "用户"));
        assertEquals("list 订单", summary(out, "订单"));
        assertEquals(2, out.getAsJsonObject("definitions").size());
    }

    @Test
    void keepsGbkTextBesidePlainAsciiFile() throws IOException {
        // ASCII bytes are also valid GBK, so the output read as GBK must keep the GBK file's text
        // intact beside the ASCII file's.
        write("gbk.json", swagger("中文").getBytes(GBK));
        write("ascii.json", swagger("plain").getBytes(StandardCharsets.US_ASCII));

        JsonObject out = merged();

        assertEquals("list 中文", summary(out, "中文"));
        assertEquals("## 简介\n\nAcme有限公司Sentry开发API集",
                out.getAsJsonObject("info").get("description").getAsString());
    }
}
