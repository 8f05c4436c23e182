/*
 * Holds the three merge settings that Spring injects from the srcPath, destPath and fileName
 * properties; the program reads them through the getters.
 */
package com.sensetime.fis.mymodel;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The merge settings, read from application.properties or the command line.
 */
@Component
public class ConfigParams {

    /**
     * Each placeholder has no default after a colon, so the application context fails to start
     * when the property is unset.
     */
    @Value("${srcPath}")
    private String srcPath;

    @Value("${destPath}")
    private String destPath;

    @Value("${fileName}")
    private String fileName;

    /**
     * The folder whose .json files are merged.
     */
    public String getSrcPath() {
        return srcPath;
    }

    /**
     * The folder the merged file is written to, ending in a separator.
     */
    public String getDestPath() {
        return destPath;
    }

    /**
     * The name of the merged file.
     */
    public String getFileName() {
        return fileName;
    }
}
