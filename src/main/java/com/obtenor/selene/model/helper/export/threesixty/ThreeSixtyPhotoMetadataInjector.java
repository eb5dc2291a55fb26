/*
 * Adds equirectangular panorama XMP metadata to the image at outputFilePath. It writes a copy with
 * the XMP inserted to the same path plus ".meta", then deletes the original and renames the copy
 * into its place. Any failure is logged and reported as IO_ERROR.
 */
package com.obtenor.selene.model.helper.export.threesixty;

import com.obtenor.androidcommons.util.IOUtils;
import com.obtenor.androidcommons.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import pixy.meta.xmp.XMP;

public class ThreeSixtyPhotoMetadataInjector extends BaseThreeSixtyMetadataInjector {

    private static final Logger logger = new Logger(ThreeSixtyVideoMetadataInjector.class);

    private final int width;
    private final int height;

    public ThreeSixtyPhotoMetadataInjector(String outputFilePath, int width, int height) {
        super(outputFilePath);
        this.width = width;
        this.height = height;
    }

    @Override
    public Error injectMetadata() {
        Error error = Error.NONE;
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;

        // Both streams are closed in finally, so the copy is complete before the file swap below.
        try {
            fileInputStream = new FileInputStream(outputFilePath);
            fileOutputStream = new FileOutputStream(outputFilePath + ".meta");
            XMP.insertXMP(fileInputStream, fileOutputStream, getThreeSixtyMetadata());
        } catch (IOException e) {
            logger.e(e);
            error = Error.IO_ERROR;
        } finally {
            IOUtils.close(fileInputStream);
            IOUtils.close(fileOutputStream);
        }

        File orgFile = new File(outputFilePath);
        File newFile = new File(outputFilePath + ".meta");

        // This runs only when the metadata was written without an IOException.
        if(error == Error.NONE && newFile.exists()) {
            // A failed delete still falls through to the rename attempt, and either failure yields
            // IO_ERROR.
            if(!orgFile.delete()) {
                logger.e("cannot delete the original file");
                error = Error.IO_ERROR;
            }

            // Replace the original file with the one carrying the metadata
            if(!newFile.renameTo(orgFile)) {
                logger.e("could not rename the meta file");
                error = Error.IO_ERROR;
            }
        }

        return error;
    }

    /**
     * Width and height fill both the full-panorama sizes and the cropped-area sizes, with zero
     * crop offsets, so the whole image is declared as the panorama. For a 4000 by 2000 image,
     * every width field reads 4000 and every height field reads 2000.
     */
    private String getThreeSixtyMetadata() {
        return "<?xml version=\"1.0\"?>" +
                "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\" x:xmptk=\"XMP Core 5.4.0\">\n" +
                "\t\t<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n" +
                "\t\t\t<rdf:Description rdf:about=\"\" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\" GPano:CroppedAreaLeftPixels=\"0\" GPano:StitchingSoftware=\"EXAMPLECAM\" GPano:ProjectionType=\"equirectangular\" GPano:CroppedAreaImageHeightPixels=\"" + height + "\" GPano:FullPanoHeightPixels=\"" + height + "\" GPano:CroppedAreaImageWidthPixels=\"" + width + "\" GPano:CroppedAreaTopPixels=\"0\" GPano:FullPanoWidthPixels=\"" + width + "\"/>\n" +
                "\t\t</rdf:RDF>\n" +
                "\t</x:xmpmeta>";
    }

}
