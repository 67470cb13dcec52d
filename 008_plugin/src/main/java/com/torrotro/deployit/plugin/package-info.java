/**
 * Marks this package with the Prefix annotation, giving it the value "patch".
 */
@Prefix("patch")
package com.torrotro.deployit.plugin;

import com.torrotro.deployit.plugin.api.udm.Prefix;
