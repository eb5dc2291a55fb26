/*
 * Persists Asset metadata in a disk cache keyed by UUID string and maps each asset to a media file
 * in the raw saved-library folder, named by its UUID string plus the original extension. UUID
 * lookups and folder scans touch disk and log a warning when run on the main thread. saveAsset,
 * adding a media file and deleting an asset each post a notification on the main thread with the
 * asset as its object. Scanning the folder rebuilds the list of local assets, migrating legacy
 * .project archives into the cache and renaming media files with other names into the conventional
 * layout.
 */
package com.obtenor.selene.model;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.obtenor.androidcommons.proto.RyloMessage;
import com.obtenor.androidcommons.util.AssertUtils;
import com.obtenor.androidcommons.util.DiskCache;
import com.obtenor.androidcommons.util.DispatchQueue;
import com.obtenor.androidcommons.util.KeyedArchiver;
import com.obtenor.androidcommons.util.Logger;
import com.obtenor.androidcommons.util.NotificationCenter;
import com.obtenor.selene.model.learn_more.LearnMoreAssetInfo;
import com.obtenor.selene.thumbnail.ProjectThumbnailGenerator;
import com.obtenor.selene.util.RyloDirectoryUtils;
import com.obtenor.selene.util.UUIDUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class AssetStore {
    public static final String AssetAddedNotificationName = "ProjectAddedNotificationName";
    public static final String AssetDeletedNotificationName = "ProjectDeletedNotificationName";
    public static final String AssetDidSaveNotificationName = "ProjectDidSaveNotificationName";

    private static final String editFileExtension = ".rylo";
    /**
     * Backslash-separated folder prefix used when building paths for edit files written on the
     * Rylo.
     */
    private static final String onRyloEditsFilePath = "e:\\DCIM\\100MEDIA\\";
    private static final Logger logger = new Logger(AssetStore.class);
    /**
     * Holds archived Asset records under the assets name in the temp folder; keys are whatever
     * UUID strings the callers pass in.
     */
    private static DiskCache diskCache = new DiskCache(RyloDirectoryUtils.Companion.tmpFolderFile(), "assets");

    public static Asset assetWithUUID(String uuid) {
        return assetWithUUID(UUID.fromString(uuid));
    }

    /**
     * Upper-cases the UUID string to form the cache key before unarchiving.
     */
    public static Asset assetWithUUID(UUID uuid) {
        logMainThreadWarning();

        return diskCache.get(uuid.toString().toUpperCase(), Asset.unarchiver);
    }

    @Nullable
    public static Asset assetForFileInfo(RyloMessage.FileInfo fileInfo) {
        try {
            UUID uuid = UUIDUtils.uuidForFileInfo(fileInfo);
            Asset asset = assetWithUUID(uuid);
            if (asset == null) {
                asset = new Asset(fileInfo);
                saveAsset(asset);
            }

            if (asset.updateWithFileInfo(fileInfo, uuid)) {
                // Changed
                saveAsset(asset);
            }

            return asset;
        } catch (UUIDUtils.InvalidUUIDArrayException e) {
            // Cannot make asset
            return null;
        }
    }

    /**
     * Saves only when the thumbnail update reports a change; a null asset is skipped after the
     * assertion.
     */
    public static void saveAssetWithThumbnailInfo(Asset asset, ProjectThumbnailGenerator.ThumbnailInfo thumbnailInfo) {
        AssertUtils.assertTrue(asset != null);

        if (asset != null) {
            if (asset.updateWithThumbnailInfo(thumbnailInfo)) {
                saveAsset(asset);
            }
        }
    }

    public static void saveAssetWithLearnMoreInformation(
            final Asset asset,
            LearnMoreAssetInfo learnMoreAssetInfo
    ) {
        AssertUtils.assertTrue(asset != null);
        if (asset != null) {
            // Saves only when the learn-more update reports a change.
            if (asset.updateWithLearnMoreItemInfo(learnMoreAssetInfo)) {
                saveAsset(asset);
            }
        }
    }

    /**
     * Returns an empty list without storage permission or when the folder cannot be listed. Each
     * .jpg or .mp4 file's name up to its first dot is taken as the UUID, e.g. ABC.jpg gives ABC.
     * The asset comes from the cache, then a legacy .project archive, then from the media file
     * itself, and files yielding none are skipped.
     */
    public static List<Asset> allLocalAssets(Context context) {
        logMainThreadWarning();

        List<Asset> rawAssetList = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return rawAssetList;
        }

        File[] files = new File(RyloDirectoryUtils.Companion.getRawSavedLibraryLocation()).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getPath().toLowerCase().endsWith(".jpg") || file.getPath().toLowerCase().endsWith(".mp4");
            }
        });

        if (files == null) {
            return rawAssetList;
        }

        for (File f : files) {
            String uuid = f.getName();
            uuid = uuid.substring(0, uuid.indexOf("."));
            Asset asset = diskCache.get(uuid, Asset.unarchiver);

            //Backwards compatibility
            if (asset == null) {
                asset = unarchiveAssetUsingLegacyPath(uuid);
            }

            if (asset == null) {
                asset = maybeGetAssetWithNonStandardFilename(f, null, null);
            }

            // Assets without an add date get the current time in memory only; it is not saved
            // here.
            if (asset != null && asset.getDateAdded() == null) {
                asset.setDateAdded(new Date());
            }

            if (asset != null) {
                rawAssetList.add(asset);
            }
        }

        // Newest first
        Collections.sort(rawAssetList, new Comparator<Asset>() {
            @Override
            public int compare(Asset lhs, Asset rhs) {
                // Comparing rhs to lhs reverses date order, so later creation dates come first.
                return rhs.getDateCreated().compareTo(lhs.getDateCreated());
            }
        });
        return rawAssetList;
    }

    @Nullable
    public static Asset maybeGetAssetWithNonStandardFilename(File file, @Nullable String uuidStr, @Nullable Date dateCreated) {
        Asset asset = Asset.assetWithMediaFile(file, uuidStr, dateCreated);

        if (asset != null) {
            File conventionalLocation = new File(localMediaFilePathForAsset(asset));
            if (file.getName().equalsIgnoreCase(conventionalLocation.getName())
                    || file.renameTo(conventionalLocation)) {
                saveAsset(asset);
                return asset;
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * Moves the media into the library under its conventional name. On failure it logs free space
     * and whether the destination exists, reports a non-fatal exception and returns false; on
     * success it stamps the add date, saves, and posts the added notification.
     */
    public static boolean saveAsLocalAssetWithMediaFile(@NonNull final Asset asset, @NonNull File mediaFile) {
        File dest = new File(localMediaFilePathForAsset(asset));
        if (!mediaFile.renameTo(dest)) {
            logger.e("Available space: " + RyloDirectoryUtils.Companion.getBytesAvailableOnSDCard());
            logger.e("File already exists?" + dest.exists());
            Logger.logNonFatalException(new IOException("Couldn't move file from " + mediaFile + " to " + dest));

            return false;
        }

        asset.setDateAdded(new Date());
        boolean didSave = saveAsset(asset);

        // saveAsset always returns true, so this branch runs after every successful move.
        if (didSave) {
            DispatchQueue.onMain(new Runnable() {
                @Override
                public void run() {
                    NotificationCenter.defaultCenter.postNotification(AssetAddedNotificationName, null, asset);
                }
            });
        }

        return didSave;
    }

    /**
     * Null when no media file exists at the conventional path; otherwise a file URI built from the
     * File.
     */
    public static Uri localMediaUriForAsset(Asset asset) {
        File f = localMediaFileForAsset(asset);
        return (f != null) ? Uri.parse(f.toURI().toString()) : null;
    }

    public static File localMediaFileForAsset(Asset asset) {
        File file = new File(localMediaFilePathForAsset(asset));
        return file.exists() ? file : null;
    }

    /**
     * Returns true when the media file was deleted or none existed. A failed edits-file delete
     * does not change the result, but, like a failed media delete, it skips the cache write and
     * the deleted notification.
     */
    public static boolean deleteAsset(final Asset asset) {
        File mediaFile = localMediaFileForAsset(asset);
        File localEditsFile = new File(localEditsPathForUUID(asset.getUuid()));
        boolean deletedSomething = false;
        boolean hasMedia = (mediaFile != null) && mediaFile.exists();
        if(hasMedia) {
            deletedSomething = mediaFile.delete();

            // Sanity check
            AssertUtils.assertTrue(deletedSomething);
        } else {
            // No local media file to delete.
            deletedSomething = true;
        }

        boolean didDeleteEditsFile = true;
        if (localEditsFile.exists()) {
            didDeleteEditsFile = localEditsFile.delete();
            AssertUtils.assertTrue(didDeleteEditsFile);
        }

        if (didDeleteEditsFile && deletedSomething) {
            // Rewrites the asset's cache record rather than removing it.
            diskCache.put(asset.getUuidString(), asset);

            DispatchQueue.onMain(new Runnable() {
                @Override
                public void run() {
                    NotificationCenter.defaultCenter.postNotification(AssetDeletedNotificationName, null, asset);
                }
            });
        }

        return deletedSomething;
    }

    public static boolean isAssetLocal(Asset asset) {
        return (localMediaFileForAsset(asset) != null);
    }

    @Nullable
    public static Uri mediaUriForAsset(Asset asset) {
        Uri uri = null;

        if (AssetStore.isAssetLocal(asset)) {
            uri = AssetStore.localMediaUriForAsset(asset);
        } else {
            uri = asset.getOnRyloUri();
        }

        return uri;
    }

    private static void logMainThreadWarning() {
        if (DispatchQueue.isMainThread()) {
            logger.w("Calling potentially blocking method on the main thread...");
        }
    }

    /**
     * Writes the asset to the cache and posts the did-save notification on the main thread; the
     * result is always true.
     */
    public static boolean saveAsset(final Asset asset) {
        diskCache.put(asset.getUuidString(), asset);
        DispatchQueue.onMain(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.defaultCenter.postNotification(AssetDidSaveNotificationName, null, asset);
            }
        });

        return true;
    }

    /**
     * Migrates an old archive at the library path with the upper-cased UUID plus .project. An
     * asset that is read is copied into the cache, and the file is then deleted, the delete itself
     * running inside the assertion. On ArchiveException the file is kept and null is returned.
     */
    private static Asset unarchiveAssetUsingLegacyPath(String uuid) {
        String path = basePathForUUID(uuid) + ".project";
        File f = new File(path);
        Asset asset = null;
        if (f.exists()) {
            try {
                asset = KeyedArchiver.unarchiveFromFile(path, Asset.unarchiver, true);
                if (asset != null) {
                    diskCache.put(asset.getUuidString(), asset);
                }
                AssertUtils.assertTrue(f.delete());
            } catch (KeyedArchiver.ArchiveException e) {
                logger.e(e);
            }
        }
        return asset;
    }

    private static String basePathForUUID(String uuid) {
        return RyloDirectoryUtils.Companion.getRawSavedLibraryLocation() + File.separator + uuid.toUpperCase();
    }

    public static String localEditsPathForUUID(UUID uuid) {
        return basePathForUUID(uuid.toString()) + editFileExtension;
    }

    /**
     * Takes the original name up to its first dot, e.g. VID_0012.mp4 becomes
     * e:\DCIM\100MEDIA\VID_0012.rylo; a name with several dots keeps only the first part.
     */
    public static String onRyloEditsWritingPathForAsset(Asset asset) {
        return onRyloEditsFilePath + asset.getOriginalFilename().split("\\.")[0] + editFileExtension;
    }

    public static String onRyloEditsKeyForAsset(Asset asset) {
        // Same base name as the writing path but without the folder, e.g. VID_0012.rylo.
        return asset.getOriginalFilename().split("\\.")[0] + editFileExtension;
    }

    /**
     * The extension comes from the last dot of the original name, e.g. CLIP.A.MP4 keeps .MP4, so
     * that name must contain a dot; without an original name, photos get .jpg and every other type
     * .mp4.
     */
    private static String localMediaFilePathForAsset(Asset asset) {
        String extension = null;
        String originalFileName = asset.getOriginalFilename();

        if (originalFileName != null) {
            extension = originalFileName.substring(originalFileName.lastIndexOf("."));
        } else {
            switch (asset.getMediaType()) {
                case PHOTO:
                    extension = ".jpg";
                    break;
                case VIDEO:
                default:
                    extension = ".mp4";
            }
        }
        return RyloDirectoryUtils.Companion.getRawSavedLibraryLocation() + File.separator + asset.getUuidString() + extension;
    }
}
