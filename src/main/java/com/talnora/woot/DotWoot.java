/*
 * Plain record for one site entry: display name, list position, result-type key, three colors,
 * site label and optional feed name, image tag and wrap URL, filled field by field in WootUtil's
 * static setup.
 */
package com.talnora.woot;

import java.net.URL;

public class DotWoot {

    public String site = null;

    public boolean disabled = false;

    public String feedName = null;

    public int type;
    public int color, color_light, color_gradient_edge;
    public String imageTag = null;
    public String name;
    public String resultType;
    public String wrapUrl = null;

    protected DotWoot() {
    }

    public DotWoot(int type, URL site, String name, int color, int color_light, String wrapUrl) {
        this.type = type;
        this.name = name;
        this.color = color;
        this.color_light = color_light;
        this.wrapUrl = wrapUrl;
    }

}
