/*
 * Base for injectors that add 360 projection metadata to the file at outputFilePath and report the
 * outcome through Error, which is NONE on success.
 */
package com.obtenor.selene.model.helper.export.threesixty;

public abstract class BaseThreeSixtyMetadataInjector {
    protected final String outputFilePath;

    public BaseThreeSixtyMetadataInjector(String outputFilePath) {
        this.outputFilePath = outputFilePath;
    }

    public enum Error {
        NONE, MEDIA_ERROR, IO_ERROR
    }

    public abstract Error injectMetadata();
}
