package com.torrotro.deployit.rest;

import ai.digital.deploy.sql.model.BannerInfo;
import ai.digital.deploy.sql.model.BannerInfo.BannerKind;

import com.torrotro.deployit.core.api.BannerService;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/** Stand-in for the deployment server's banner route, which is not rebuilt: keeps one banner per kind in memory. */
public class BannerResource implements BannerService {

    private final Map<BannerKind, BannerInfo> banners = Collections.synchronizedMap(new EnumMap<>(BannerKind.class));

    @Override
    public BannerInfo getBannerInfo(BannerKind bannerKind) {
        return banners.get(bannerKind);
    }

    @Override
    public void updateBannerInfo(BannerInfo banner) {
        banners.put(banner.getKind(), banner);
    }
}
