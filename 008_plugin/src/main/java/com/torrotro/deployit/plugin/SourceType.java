/*
 * Two plain enum constants, Packages and Custom, carrying no fields or behaviour.
 */
package com.torrotro.deployit.plugin;

public enum SourceType {
    Packages,
    Custom;
}
