/*
 * Starts a Spring Boot application that gets ConfigParams by constructor injection and registers a
 * MyController bean; creating that bean runs the merge, so the merged output is written when the
 * context builds the bean.
 */
package com.sensetime.fis;

import com.sensetime.fis.controller.MyController;
import com.sensetime.fis.mymodel.ConfigParams;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class MergeSwaggerJson {

    private ConfigParams configParams;

    @Autowired
    public MergeSwaggerJson(ConfigParams configParams) {
        this.configParams = configParams;
    }

    public static void main(String[] args) {
        SpringApplication.run(MergeSwaggerJson.class, args);
    }

    @Bean
    public MyController getMyController() throws IOException {
        MyController myController = new MyController(this.configParams);
        // An IOException thrown here fails creation of the bean, and so fails application startup.
        myController.mergeFile();
        return myController;
    }
}
