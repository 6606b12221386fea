package com.jalvatro.model.environment;

import java.util.List;

/** Gson model of the list of site environments. */
public class Environments {
    private List<Environment> environments;
}
