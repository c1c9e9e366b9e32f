/*
 * Stand-in for the Matisse image picker's Glide engine (com.zhihu.matisse), which no registry here
 * serves. The stand-in picker shows no thumbnails of its own, so the engine has nothing to do.
 */
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
