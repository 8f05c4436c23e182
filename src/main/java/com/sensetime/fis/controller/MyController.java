package com.sensetime.fis.controller;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sensetime.fis.mymodel.ConfigParams;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * Merges the tags, paths and definitions of every .json file in the source directory into one
 * Swagger document by splicing their JSON text.
 */
public class MyController {

    private ConfigParams configParams;

    private String charset;

    private static final int BF = 0xBF;
    private static final int BB = 0xBB;
    private static final int DF = 0xDF;
    private static final int EF = 0xEF;
    private static final int FF = 0xFF;
    private static final int FE = 0xFE;
    private static final int H80 = 0x80;
    private static final int C0 = 0xC0;
    private static final int E0 = 0xE0;
    private static final int F0 = 0xF0;

    public MyController(ConfigParams configParams) {
        this.configParams = configParams;
    }

    /**
     * These results and maps are static, so they outlive an instance and keep entries from earlier
     * merges. The maps are keyed by file index as a string.
     */
    private static String tagsStringFinal = "";
    private static Map<String, String> tagsMap = new HashMap<>(50);

    private static String pathsStringFinal = "";
    private static Map<String, String> pathsMap = new HashMap<>(50);

    private static String definitionsStringFinal = "";
    private static Map<String, String> definitionsMap = new HashMap<>(50);

    /**
     * Shared buffer for interception and stringProcess. Each use clears it first, so a returned
     * string never carries earlier content.
     */
    private StringBuilder tmpBuilder = new StringBuilder();

    private void process(JsonObject jsonObj, Integer i, Integer limit) {
        // A section missing from a file counts as empty.
        String tagsString = "[]";
        String pathsString = "{}";
        String definitionsString = "{}";

        String tags = "tags";
        String paths = "paths";
        String definitions = "definitions";

        if (jsonObj.has(tags)) {
            tagsString = jsonObj.get(tags).toString();
        }
        tagsMap.put(i.toString(), tagsString);

        if (jsonObj.has(paths)) {
            pathsString = jsonObj.get(paths).toString();
        }
        pathsMap.put(i.toString(), pathsString);

        if (jsonObj.has(definitions)) {
            definitionsString = jsonObj.get(definitions).toString();
        }
        definitionsMap.put(i.toString(), definitionsString);

        // File 0 drops its closing bracket and gains a comma. Each later file drops its opening
        // bracket, and all but the last swap their final bracket for a comma. For example, tags
        // "[a]" then "[b]" give "[a," then "[a,b]". An empty section adds no comma.
        if (limit > 1) {
            if (0 == i) {
                if (tagsMap.size() > 0) {
                    tagsStringFinal = interception(tagsMap);
                }

                if (pathsMap.size() > 0) {
                    pathsStringFinal = interception(pathsMap);
                }

                if (definitionsMap.size() > 0) {
                    definitionsStringFinal = interception(definitionsMap);
                }
            } else {
                tagsStringFinal = stringProcess(tagsString, tagsStringFinal, i, limit);
                pathsStringFinal = stringProcess(pathsString, pathsStringFinal, i, limit);
                definitionsStringFinal = stringProcess(definitionsString, definitionsStringFinal, i, limit);
            }
        } else {
            // With one file its sections are used unchanged.
            tagsStringFinal = tagsMap.get("0");
            pathsStringFinal = pathsMap.get("0");
            definitionsStringFinal = definitionsMap.get("0");
        }
    }

    /**
     * Appends src without its first character. Unless this is the last file (i == limit - 1), the
     * result's trailing character becomes a comma, unless only the opening bracket is left. An
     * empty section ("[]" or "{}") first drops the trailing comma of dest.
     */
    private String stringProcess(String src, String dest, Integer i, Integer limit) {
        if (src.length() > 1) {
            src = src.substring(1);
        }

        if (src.length() == 1 && dest.endsWith(",")) {
            dest = dest.substring(0, dest.length() - 1);
        }

        dest = dest.concat(src);

        System.out.println("i == " + i + "  limit == " + limit);


        if (i != (limit - 1)) {
            String tmp = dest.substring(0, dest.length() - 1);
            tmpBuilder.setLength(0);
            dest = tmpBuilder.append(tmp).append(tmp.length() > 1 ? "," : "").toString();
        }

        return dest;
    }

    private String jsonInit() {
        return "{\n" +
                "\t\"swagger\":\"2.0\",\n" +
                "\t\"info\":{\n" +
                "\t\t\"title\":\"Acme Sentry OpenAPI\",\n" +
                "\t\t\"version\":\"v1.0.0\",\n" +
                "\t\t\"contact\": {\n" +
                "\t\t  \"name\": \"Acme\",\n" +
                "\t\t  \"email\": \"support@acme.example\",\n" +
                "\t\t  \"url\": \"http://www.acme.example\"\n" +
                "\t\t},\n" +
                "\t\t\"license\":{\n" +
                "\t\t\t\"name\":\"Acme\",\n" +
                "\t\t\t\"url\":\"http://www.acme.example\"\n" +
                "\t\t},\n" +
                "\t\t\"description\":\"## 简介\\n\\n" +
                "Acme有限公司Sentry" +
                "开发API集\"\n" +
                "\t},\n" +
                "\t\"host\":\"localhost:8088\",\n" +
                "\t\"basePath\":\"/swagger\",\n" +
                "\t\"tags\":\"\",\n" +
                "\t\"schemes\":[\"http\",\"https\"],\n" +
                "\t\"paths\":\"\",\n" +
                "\t\"definitions\":\"\"\n" +
                "}";
    }

    /**
     * Reads only the entry for file 0, so {"x":1} becomes {"x":1, with the closing brace removed
     * and a comma added. An empty {} becomes {, with no comma.
     */
    private String interception(Map<String, String> map) {
        String tmp = map.get("0").substring(0, map.get("0").length() - 1);
        tmpBuilder.setLength(0);
        return tmpBuilder.append(tmp).append(tmp.length() > 1 ? "," : "").toString();
    }

    public void mergeFile() throws IOException {
        if(!isPathExist(configParams.getSrcPath())) {
            System.out.println("source path don't exist! source path is " + configParams.getSrcPath());
            return;
        }

        File file = new File(configParams.getSrcPath());
        if (!file.exists()) {
            System.out.println("source path don't have file!");
            return;
        }

        // Must run before the final strings are read below, since it fills them.
        merge(file);

        // Template whose empty tags, paths and definitions members are replaced below.
        // JsonObject.add overwrites an existing member of the same name.
        String jsonInit = jsonInit();
        JsonObject jsonObjInit = new JsonParser().parse(jsonInit).getAsJsonObject();

        System.out.println("loop end");
        System.out.println("tagsStringFinal is " + tagsStringFinal);
        System.out.println("pathsStringFinal is " + pathsStringFinal);
        System.out.println("definitionsStringFinal is " + definitionsStringFinal);

        jsonObjInit.add("tags", new JsonParser().parse(tagsStringFinal));
        jsonObjInit.add("paths", new JsonParser().parse(pathsStringFinal));
        jsonObjInit.add("definitions", new JsonParser().parse(definitionsStringFinal));

        makeDir(configParams.getDestPath());

        // The directory and file name are joined without a separator, so destPath needs its own
        // trailing one.
        String filePath = configParams.getDestPath() + configParams.getFileName();

        File destFile = new File(filePath);

        // The output is written in the charset detected for the last file read.
        FileUtils.writeStringToFile(destFile, jsonObjInit.toString(), charset);
    }

    private void merge(File file) throws IOException {
        if (file != null) {
            File[] files = file.listFiles();
            // The listing is not recursive and keeps only names ending in ".json". requireNonNull
            // throws when the path cannot be listed. File indexes follow listFiles order, which is
            // not sorted.
            List<File> jsonFiles = Arrays.stream(Objects.requireNonNull(files)).map(file1 -> {
                if (file1.getName().endsWith(".json")) {
                    return file1;
                } else {
                    return null;
                }
            }).filter(file1 -> file1 != null).collect(Collectors.toList());

            int i = 0;

            for (File fi : jsonFiles) {
                charset = getFileEncode(fi);
                System.out.println("code is " + charset + "  file name is " + fi.getName());
                String jsonStr = FileUtils.readFileToString(fi, charset);
                JsonObject jsonObj = new JsonParser().parse(jsonStr).getAsJsonObject();
                process(jsonObj, i, jsonFiles.size());
                ++i;
                System.out.println("loop count is " + i);
            }
        }
    }

    /**
     * Returns "Unicode" for either UTF-16 BOM and "UTF8" for a UTF-8 BOM. Without a BOM it returns
     * "UTF-8" only when a valid three-byte sequence is found before the scan stops, or when the
     * whole file is ASCII and valid two-byte sequences with at least one of those, else "GBK".
     * Read errors are printed and the value so far is returned.
     */
    private static String getFileEncode(File file) {
        String charset = "GBK";
        byte[] first3Bytes = new byte[3];
        BufferedInputStream bis = null;
        try {
            boolean checked = false;
            boolean twoByte = false;
            bis = new BufferedInputStream(new FileInputStream(file));
            bis.mark(0);
            int read = bis.read(first3Bytes, 0, 3);
            // An empty file is reported as "GBK".
            if (read == -1) {
                return charset;
            }
            if (first3Bytes[0] == (byte) FF && first3Bytes[1] == (byte) FE) {
                charset = "Unicode";
                checked = true;
            } else if (first3Bytes[0] == (byte) FE && first3Bytes[1] == (byte) FF) {
                charset = "Unicode";
                checked = true;
            } else if (first3Bytes[0] == (byte) EF && first3Bytes[1] == (byte) BB && first3Bytes[2] == (byte) BF) {
                charset = "UTF8";
                checked = true;
            }
            // Rewinds to byte 0 so the scan below also sees the first three bytes.
            bis.reset();
            if (!checked) {
                // no BOM: scan the bytes for a UTF-8 multi-byte sequence
                while ((read = bis.read()) != -1) {
                    // A byte of 0xF0 or more ends the scan and leaves the charset as "GBK".
                    if (read >= F0) {
                        break;
                    }
                    if (H80 <= read && read <= BF) { // 单独出现BF以下的，也算是GBK
                        break;
                    }
                    if (C0 <= read && read <= DF) {
                        // two-byte sequence: 0xC0-0xDF followed by 0x80-0xBF, may also be GB encoding
                        read = bis.read();
                        if (H80 <= read && read <= BF) {
                            twoByte = true;
                            continue;
                        } else {
                            break;
                        }
                    } else if (E0 <= read && read <= EF) { //也有可能出错， 但是几率较小。
                        read = bis.read();
                        if (read >= H80 && read <= BF) {
                            read = bis.read();
                            if (read >= H80 && read <= BF) {
                                charset = "UTF-8";
                                break;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                if (read == -1 && twoByte) {
                    charset = "UTF-8";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }
        }
        return charset;
    }

    private void makeDir(String path) {
        File file = new File(path);
        //如果文件夹不存在则创建
        if (!file.exists() && !file.isDirectory()) {
            System.out.println(path + " not exist");
            // mkdir creates only the last level, so the parent must already exist.
            file.mkdir();
        } else {
            System.out.println(path + " exist");
        }
    }

    /**
     * Returns true for any existing path, whether file or directory.
     */
    private boolean isPathExist(String path) {
        File file = new File(path);
        if (!file.exists() && !file.isDirectory()) {
            System.out.println("//不存在");
            return false;
        }
        return true;
    }
}
