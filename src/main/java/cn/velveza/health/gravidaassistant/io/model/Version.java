/*
 * App update info carrying a version code, URL, MD5 sum and message text.
 */
package cn.velveza.health.gravidaassistant.io.model;

/**
 * APP更新信息
 */

public class Version extends RequestModel {
    public int versionCode;
    public String url;
    public String md5sum;
    public String message;
}
