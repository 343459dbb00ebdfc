// Stand-in for Blaze3D's Blaze3D (not available here): handing a folder or file to the platform's
// file manager is shown by printing its path.
package com.mojang.blaze3d;

import java.nio.file.Path;

public final class Blaze3D {
    private Blaze3D() {}

    /** Prints the path on standard output instead of opening it. */
    public static void openPath(Path path) {
        System.out.println("[open] " + path);
    }
}
