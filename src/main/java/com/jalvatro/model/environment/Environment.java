package com.jalvatro.model.environment;

/** Gson model of one site environment: its base URL and name. */
public class Environment {
    private String url;
    private String name;
}
