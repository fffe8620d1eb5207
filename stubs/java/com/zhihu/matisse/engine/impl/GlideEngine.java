// Replacement for Matisse's GlideEngine, written for this project from its call sites. Only
// handed to SelectionCreator.imageEngine; the system picker loads its own thumbnails.
package com.zhihu.matisse.engine.impl;

/**
 * Empty here, unlike Matisse's GlideEngine, which implements its ImageEngine loading methods.
 */
public class GlideEngine {
}
