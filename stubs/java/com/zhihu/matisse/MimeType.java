/*
 * Stand-in for the Matisse image picker's MimeType (com.zhihu.matisse), which no registry here
 * serves: the one set of types the app asks for.
 */
package com.zhihu.matisse;

import java.util.Collections;
import java.util.Set;

public enum MimeType {
    IMAGE;

    public static Set<MimeType> ofImage() {
        return Collections.singleton(IMAGE);
    }
}
