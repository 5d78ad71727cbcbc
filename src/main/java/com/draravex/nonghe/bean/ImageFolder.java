/*
 * Plain holder for one gallery folder, filled through setters: its name, absolute path, first
 * image path, a count and a list of image paths. Each field is set separately; count is never
 * worked out from mImgs, so the two agree only if the caller keeps them in step.
 */
package com.draravex.nonghe.bean;

import java.util.List;

/**
 * A folder of the gallery: its name, path, images, first image and image count.
 */
public class ImageFolder {
    private String name;
    private String absolutePath;
    private String firstImagePath;
    private int count;
    private List<String> mImgs;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The accessors keep the m prefix in their names, as getmImgs and setmImgs.
     */
    public List<String> getmImgs() {
        return mImgs;
    }

    public void setmImgs(List<String> mImgs) {
        this.mImgs = mImgs;
    }
}
