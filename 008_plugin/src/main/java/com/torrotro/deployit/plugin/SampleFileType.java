/*
 * Two file format constants, JSON and YAML, with no fields or methods.
 */
package com.torrotro.deployit.plugin;

public enum SampleFileType {
    JSON,
    YAML;
}
