package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.XLDAsCodeResult;

/** Stand-in for the deployment server's API, which is not rebuilt: only the members the parts call. */
public interface XLDAsCodeService {
    XLDAsCodeResult apply(String yaml);

    XLDAsCodeResult applyWithScm(String yaml, String kind, String commit, String author, String date, String message,
            String remote, String fileName);

    XLDAsCodeResult applyWithArtifactResolutions(String yaml, String resolutionsJson);

    XLDAsCodeResult generate(String path, boolean globalPermissions, boolean roles, boolean users,
            boolean includeSecrets, boolean defaults);
}
