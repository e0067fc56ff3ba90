/*
 * Task base that binds a load to a target texture. Its abstract Builder lets callers make a fresh
 * task each time one is needed.
 */
package rs.lib.r;

import rs.lib.u.Task;

/**
 * A task that loads a texture. Subclasses hand the pixels to myBaseTexture when they finish.
 */
public abstract class TextureTask extends Task {
    protected BaseTexture myBaseTexture;

    public TextureTask(BaseTexture baseTexture) {
        myBaseTexture = baseTexture;
    }

    public static abstract class Builder {
        public abstract TextureTask create();
    }
}
