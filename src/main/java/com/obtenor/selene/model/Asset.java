/*
 * Models one photo or video file as a value the app can archive, compare and keep in step with
 * other copies of the same media. An instance is built from a device FileInfo message, from a
 * local file (the UUID comes from the JPEG's EXIF data or the MP4's motion track, and the creation
 * date from metadata or the file's modified time), or from a keyed archive, and archive() writes
 * it back. Decoding an archive older than EDITS_VERSION converts its old edits to the new format
 * and saves the asset. Each instance listens for project delete and save notifications and updates
 * itself when another instance with the same UUID is deleted or saved. Equality and hashing depend
 * only on the class and the UUID.
 */
package com.obtenor.selene.model;

import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obtenor.androidcommons.proto.RyloMessage;
import com.obtenor.androidcommons.util.AVTime;
import com.obtenor.androidcommons.util.Archivable;
import com.obtenor.androidcommons.util.AssertUtils;
import com.obtenor.androidcommons.util.KeyedArchiver;
import com.obtenor.androidcommons.util.Logger;
import com.obtenor.androidcommons.util.NotificationCenter;
import com.obtenor.selene.core.FileDataSource;
import com.obtenor.selene.core.Media;
import com.obtenor.selene.core.PlayerTimeline;
import com.obtenor.selene.model.learn_more.LearnMoreAssetInfo;
import com.obtenor.selene.model.mediaedits.EditsHandler;
import com.obtenor.selene.model.mediaedits.LegacyMediaEditsHandler;
import com.obtenor.selene.thumbnail.ProjectThumbnailGenerator;
import com.obtenor.selene.util.Analytics;
import com.obtenor.selene.util.StringUtils;
import com.obtenor.selene.util.UUIDUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import kotlin.text.Regex;
import lombok.SneakyThrows;

public class Asset implements Archivable {

    private static final Logger logger = new Logger(Asset.class);
    /**
     * Hands decoding straight to the archive constructor, which also runs the edits migration for
     * old archives.
     */
    protected static Unarchiver<Asset> unarchiver = new Unarchiver<Asset>() {
        @Override
        public Asset unarchive(KeyedArchiver archiver) throws KeyedArchiver.ArchiveException {
            return new Asset(archiver);
        }
    };

    /**
     * Identity of the asset: equals and hashCode use only this, and getUuidString, hashCode and
     * toString need it to be non-null.
     */
    private UUID uuid;
    private String originalFilename;
    private Date dateAdded;
    private Date dateCreated;
    /**
     * Stays null until known; archive() omits it while null, so decoding gives null back.
     */
    private AVTime duration = null;
    private long fileSize;
    private MediaType mediaType;
    /**
     * May be null; archive() then omits it, and decoding an absent key gives ordinal 0, so null
     * comes back as NONE.
     */
    private VideoType videoType;
    private boolean isFavorite;
    /**
     * Fraction from 0 to 1, as the setter asserts.
     */
    private double thumbnailPosition;

    /**
     * The registered observers reach this asset only through a weak reference, so they do not keep
     * it reachable and finalize() can run to release them.
     */
    private final NotificationObserver notificationObserver = new NotificationObserver(this);

    protected Asset() {
    }

    /**
     * Releases both notification handles once the asset is collected, so the notification center
     * stops calling into a dead observer.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        notificationObserver.release();
    }

    protected Asset(KeyedArchiver archiver) throws KeyedArchiver.ArchiveException {
        this();

        // An archive without a version key reads as 0, i.e. INITIAL_VERSION. Fields are decoded
        // only for the two known versions; any other number leaves every field at its default and
        // skips the migration below.
        int version = (int) archiver.decodeLong(ArchiveVersionKey, 0);
        if (version == AssetVersion.INITIAL_VERSION.ordinal()
                || version == AssetVersion.EDITS_VERSION.ordinal()) {
            uuid = (UUID) archiver.decodeObject("uuid");
            originalFilename = (String) archiver.decodeObject("originalFilename");
            dateAdded = (Date) archiver.decodeObject("dateAdded");
            dateCreated = (Date) archiver.decodeObject("dateCreated");
            fileSize = archiver.decodeLong("fileSize", 0);
            duration = archiver.decodeObject("av_duration", null);
            // Both enums are stored as ordinals, so reordering MediaType or VideoType would change
            // what stored archives mean; a missing key decodes to ordinal 0, VIDEO or NONE.
            mediaType = MediaType.values()[(int) archiver.decodeLong("mediaType", 0)];
            isFavorite = archiver.decodeObject("isFavorite", false);
            thumbnailPosition = archiver.decodeDouble("thumbnailPosition", 0.0);
            videoType = VideoType.values()[(int) archiver.decodeLong("videoType", 0)];
        }

        // MARK: - EDITS_VERSION Migration
        if (version < AssetVersion.EDITS_VERSION.ordinal()) {
            //Decode Edits
            // noinspection unchecked
            final HashMap<String, Object> oldEdits = (HashMap<String, Object>) archiver.decodeObject("edits");

            //Migrate the edits to the new format
            LegacyMediaEditsHandler.MigrationEditsInfo info = null;
            // The old edits can only be converted against a known duration, so it is worked out
            // first when the archive did not hold one.
            try {

                //Used for migrating edits to the new format
                if (duration == null) {
                    // Photos have no running time, so zero is used; videos are opened through
                    // AssetLoader to read it, and the loader is released even if reading fails.
                    if (mediaType == MediaType.PHOTO) {
                        duration = AVTime.Companion.zero();
                    } else {
                        final AssetLoader loader = new AssetLoader(this);
                        try {
                            final Media media = loader.getMedia();
                            duration = media.duration();
                        } finally {
                            loader.release();
                        }
                    }
                }

                final LegacyMediaEditsHandler handler = new LegacyMediaEditsHandler();
                // Converts the old edits map for this duration, then stores the result together
                // with a default timeline built from the same duration.
                info = handler.getInfoToMigrateEdits(oldEdits, duration);
                EditsHandler.Companion.serializeEdits(
                        this,
                        PlayerTimeline.defaultTimelineForAssetTime(duration),
                        info.getTimelineControllers(),
                        info.getMediaEdits());
            } finally {
                // Releases the migration data even when serializing throws.
                if (info != null) {
                    info.release();
                }
            }

            // Saves the migrated asset right after its edits are written in the new format.
            AssetStore.saveAsset(this);
        }
    }


    /**
     * The ordinals are the archived version numbers, and archive() writes the last one, so new
     * versions go at the end.
     */
    private enum AssetVersion {
        INITIAL_VERSION,
        EDITS_VERSION//Migrate to the new edits format
    }

    /**
     * Builds an asset from device file info; dateAdded, duration and videoType stay unset.
     */
    protected Asset(RyloMessage.FileInfo fileInfo) throws UUIDUtils.InvalidUUIDArrayException {
        this();

        originalFilename = fileInfo.getKey();
        fileSize = fileInfo.getSize();
        uuid = UUIDUtils.uuidForFileInfo(fileInfo);

        // The creation date arrives in seconds and Date wants milliseconds, so 1,500,000 becomes
        // 1,500,000,000.
        dateCreated = new Date(fileInfo.getCreationDate() * 1000L);

        // The extension test ignores case: "CLIP.JPG" is a PHOTO, and any other name, with or
        // without an extension, is a VIDEO.
        if (originalFilename.toLowerCase().endsWith(".jpg")) {
            mediaType = MediaType.PHOTO;
        } else {
            mediaType = MediaType.VIDEO;
        }
    }

    /**
     * Returns null for a file that is neither .jpg nor .mp4, when EXIF cannot be read, when the
     * data source is invalid, or when the motion track has no UUID or an invalid one. SneakyThrows
     * lets the remaining checked exceptions escape undeclared.
     */
    @SneakyThrows
    @Nullable
    protected static Asset assetWithMediaFile(final File localFile, @Nullable final String uuidStr,
                                              @Nullable Date dateCreated) {
        Asset asset = new Asset();

        final String filename = localFile.getPath();
        if (filename.toLowerCase().endsWith(".jpg")) {
            if (!asset.loadExifDetails(localFile, dateCreated)) {
                return null;
            }

            // Set after loadExifDetails, so a caller-supplied UUID replaces the one read from
            // EXIF.
            if (uuidStr != null) {
                asset.uuid = UUID.fromString(uuidStr);
            }

            asset.mediaType = MediaType.PHOTO;

        } else if (filename.toLowerCase().endsWith(".mp4")) {
            try {
                // For video, the UUID is read from the motion track inside the MP4 file.
                FileDataSource source = new FileDataSource(localFile.getAbsolutePath(), "r");
                if (!source.isValid()) {
                    return null;
                }

                Media media = new Media(source);
                byte[] fileUuid = media.getMotionTrack().getUUID();
                media.release();
                source.close();

                if (fileUuid != null) {
                    UUID selfUuid = UUIDUtils.getUUIDFromByteArray(fileUuid);
                    asset.uuid = selfUuid;
                } else {
                    return null;
                }
            } catch (UUIDUtils.InvalidUUIDArrayException e) {
                return null;
            }

            asset.mediaType = MediaType.VIDEO;
            // The container's date metadata is read only when the caller gave no date; a retriever
            // that rejects the file is logged and leaves the date null.
            if (dateCreated == null) {
                String date = null;
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(filename);
                        date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                    } finally {
                        retriever.release();
                    }
                } catch (IllegalArgumentException e) {
                    logger.e("MediaMetadataRetriever error: ", e);
                }
                if (date != null) {
                    // Two accepted shapes: eight digits, 'T', six digits, a dot, three digits and
                    // 'Z'; or four, two and two digits separated by spaces. Anything else leaves
                    // the date null.
                    final Regex projectLog = new Regex("[0-9]{8}T[0-9]{6}\\.[0-9]{3}Z");
                    final Regex otherFormat = new Regex("[0-9]{4} [0-9]{2} [0-9]{2}");

                    // containsMatchIn finds the pattern anywhere in the text, but parse reads from
                    // the start, so leading text makes parseDateFormat return null.
                    if (projectLog.containsMatchIn(date)) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
                        dateCreated = parseDateFormat(dateFormat, date);
                    } else if (otherFormat.containsMatchIn(date)) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM dd", Locale.US);
                        dateCreated = parseDateFormat(dateFormat, date);
                    }
                }
            }

            // The file's last-modified time is the fallback when neither the caller nor the
            // metadata gave a date.
            if (dateCreated != null) {
                asset.dateCreated = dateCreated;
            } else {
                asset.dateCreated = new Date(localFile.lastModified());
            }
        } else {
            return null;
        }

        // Only the file's name is kept, not its directory.
        asset.originalFilename = localFile.getName();
        asset.fileSize = localFile.length();

        return asset;
    }

    private static final String ArchiveVersionKey = "__version";

    @Override
    public void archive(KeyedArchiver archiver) {

        // Writes the last AssetVersion ordinal, currently 1 (EDITS_VERSION), so an archive written
        // here does not go through the edits migration when it is read back.
        archiver.encode(ArchiveVersionKey, AssetVersion.values().length - 1);
        archiver.encode("uuid", uuid);
        archiver.encode("originalFilename", originalFilename);
        archiver.encode("dateAdded", dateAdded);
        archiver.encode("dateCreated", dateCreated);
        if (duration != null) {
            archiver.encode("av_duration", duration);
        }
        archiver.encode("fileSize", fileSize);
        archiver.encode("mediaType", mediaType.ordinal());
        archiver.encode("isFavorite", isFavorite);
        archiver.encode("thumbnailPosition", thumbnailPosition);

        if (videoType != null) {
            archiver.encode("videoType", videoType.ordinal());
        }
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Upper-case form used by fileInfo(), getOnRyloUri() and toString().
     */
    public String getUuidString() {
        return uuid.toString().toUpperCase();
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public long getFileSize() {
        return fileSize;
    }

    public AVTime getDuration() {
        return duration;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public VideoType getVideoType() {
        return videoType;
    }

    public Date getDateAdded() {
        return dateAdded;
    }

    protected void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public double getThumbnailPosition() {
        return thumbnailPosition;
    }

    public void setThumbnailPosition(double thumbnailPosition) {
        AssertUtils.assertTrue(thumbnailPosition >= 0 && thumbnailPosition <= 1);

        this.thumbnailPosition = thumbnailPosition;
    }

    /**
     * Return a complete {@link RyloMessage.FileInfo} described by this object.
     *
     * @see #updateWithFileInfo(RyloMessage.FileInfo, UUID)
     */
    public RyloMessage.FileInfo fileInfo() {
        // Only key, size and UUID are filled in; the creation date is not sent.
        RyloMessage.FileInfo.Builder builder = RyloMessage.FileInfo.newBuilder();
        builder.setKey(originalFilename);
        builder.setSize(fileSize);
        builder.setUuid(getUuidString());

        return builder.build();
    }

    @Nullable
    public Uri getOnRyloUri() {
        // The raw name is the fallback if UTF-8 encoding fails. URLEncoder turns a space into '+',
        // so "my clip.mp4" becomes "my+clip.mp4" in the path.
        String encodedFilename = originalFilename;
        try {
            encodedFilename = URLEncoder.encode(originalFilename, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.e(e);
        }
        return Uri.parse("rylo:///" + encodedFilename + "?size=" + fileSize + "&uuid=" + getUuidString());
    }

    /**
     * Ordinals are archived, so the order must not change.
     */
    public enum MediaType {VIDEO, PHOTO}

    public enum VideoType {
        NONE, VIDEO_360_4K, VIDEO_180, VIDEO_360_5_8K
    }

    @Override
    public int hashCode() {
        // Mixes in the class hash so the result agrees with equals, which needs the same class and
        // equal UUIDs.
        int result = getClass().hashCode();
        result = result ^ uuid.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Two different instances that both lack a UUID are never equal; the same instance still
        // is, through the identity check above.
        if (uuid == null)
            return false;

        return uuid.equals(((Asset) o).getUuid());

    }

    @Override
    public String toString() {
        return super.toString() + ":" + getUuidString() + ":" + originalFilename + ":" + fileSize;
    }

    /**
     * Updates the filename and file size of this {@link Asset} from the given
     * {@link RyloMessage.FileInfo} instance.
     *
     * @return true if any properties of this object have changed as a result of this call
     */
    protected boolean updateWithFileInfo(RyloMessage.FileInfo fileInfo, UUID fromUUID) {
        // Asserts that the info belongs to this asset, then records whether anything differs
        // before the fields are overwritten.
        AssertUtils.assertTrue(fromUUID.equals(this.uuid));

        boolean isSame = StringUtils.Companion.equals(originalFilename, fileInfo.getKey(), true)
                && fileSize == fileInfo.getSize();
        // The fields are overwritten even when nothing changed; the return value alone reports a
        // change.
        originalFilename = fileInfo.getKey();
        fileSize = fileInfo.getSize();

        return !isSame;
    }

    public boolean updateWithThumbnailInfo(ProjectThumbnailGenerator.ThumbnailInfo thumbnailInfo) {
        // Objects.equals lets a null duration on either side compare without throwing.
        boolean isSame = Objects.equals(duration, thumbnailInfo.getDuration())
                && videoType == thumbnailInfo.getMediaInfoType();
        duration = thumbnailInfo.getDuration();
        videoType = thumbnailInfo.getMediaInfoType();

        return !isSame;
    }

    public boolean updateWithLearnMoreItemInfo(LearnMoreAssetInfo learnMoreAssetInfo) {
        // Same pattern as updateWithThumbnailInfo, with mediaType compared and copied as well.
        boolean isSame = Objects.equals(duration, learnMoreAssetInfo.getDuration())
                && mediaType == learnMoreAssetInfo.getMediaType()
                && videoType == learnMoreAssetInfo.getVideoType();
        duration = learnMoreAssetInfo.getDuration();
        mediaType = learnMoreAssetInfo.getMediaType();
        videoType = learnMoreAssetInfo.getVideoType();

        return !isSame;
    }

    /**
     * Update all the selected information from the given asset without touching sensitive
     * information like the UUID and file information. Use {@link #updateWithFileInfo(RyloMessage.FileInfo, UUID)}
     * if you want to update that kind of information.
     */
    private void updateWithAsset(Asset other) {
        // Copies only user-edited and derived values; filename, size, creation date and media type
        // stay as they are.
        AssertUtils.assertTrue(uuid.equals(other.uuid));

        dateAdded = other.dateAdded;
        thumbnailPosition = other.thumbnailPosition;
        isFavorite = other.isFavorite;
        duration = other.duration;
        videoType = other.videoType;
    }

    /**
     * Called when an asset is deleted: another instance with the same UUID clears its dateAdded,
     * while the deleted instance itself is skipped.
     */
    private void onAssetDeleted(Asset otherAsset) {
        if (otherAsset == this) {
            // Ignore.
        } else if (equals(otherAsset)) {
            dateAdded = null;
        }
    }

    /**
     * Called when an asset is saved: another instance with the same UUID takes on its values,
     * while the saved instance itself is skipped.
     */
    private void onAssetSaved(Asset otherAsset) {
        if (otherAsset == this) {
            // Ignore
        } else if (equals(otherAsset)) {
            updateWithAsset(otherAsset);
        }
    }

    private boolean loadExifDetails(File localFile, @Nullable Date dateCreated) {
        long fileModifiedTime = localFile.lastModified();
        try {
            ExifInterface exif = new ExifInterface(localFile.getAbsolutePath());
            // A missing tag gives null, and replaceFirst then throws NullPointerException, which
            // the catch below turns into false.
            String UUID = exif.getAttribute(ExifInterface.TAG_IMAGE_UNIQUE_ID);
            // take the 32-character string and break it up into UUID format
            UUID = UUID.replaceFirst("([0-9a-fA-F]{8})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]+)", "$1-$2-$3-$4-$5");
            this.uuid = java.util.UUID.fromString(UUID);
            if (dateCreated == null) {
                // comes in as something like "2015:10:19 14:43:03"
                final String rawDateString = exif.getAttribute(ExifInterface.TAG_DATETIME);
                final Regex timestampFormat = new Regex("[0-9]{4}:[0-9]{2}:[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}");
                // Falls back to the file's modified time when the EXIF date is missing or has the
                // wrong shape.
                final long creationTime = rawDateString != null && timestampFormat.containsMatchIn(rawDateString) ?
                        new SimpleDateFormat("yyyy:MM:dd' 'HH:mm:ss", java.util.Locale.US).parse(rawDateString).getTime() :
                        fileModifiedTime;
                this.dateCreated = new Date(creationTime);
            } else {
                this.dateCreated = dateCreated;
            }
            return true;
        } catch (IOException | ParseException | IllegalArgumentException | NullPointerException e) {
            logger.e(e);
            return false;
        }
    }

    /**
     * Logs the failure and returns null, so callers fall through to the next date source.
     */
    private static Date parseDateFormat(SimpleDateFormat dateFormat, String date) {
        try {
            return dateFormat.parse(date);
        } catch (ParseException e) {
            logger.e("getCreationTimestamp:", e);
            return null;
        }
    }

    public Analytics.MediaType getAnalyticsMediaType() {
        if (getMediaType() == MediaType.PHOTO) {
            return Analytics.MediaType.PHOTO;
        }

        // if it's not a photo it's a video
        switch (getVideoType()) {
            case VIDEO_180:
                return Analytics.MediaType.VIDEO_180;
            case VIDEO_360_5_8K:
                return Analytics.MediaType.VIDEO_360_5_8K;
            case VIDEO_360_4K:
                // The 4K 360 type is reported under the plain 360 analytics value.
                return Analytics.MediaType.VIDEO_360;
            case NONE:
            default:
                return Analytics.MediaType.UNKNOWN;
        }
    }

    /**
     * Holds the two notification registrations of one asset; each one forwards the notification's
     * Asset to the asset only while it is still reachable.
     */
    private static class NotificationObserver {
        protected final NotificationCenter.ObserverHandle deleteObserver;
        protected final NotificationCenter.ObserverHandle saveObserver;

        NotificationObserver(Asset observer) {
            final WeakReference<Asset> weakSelf = new WeakReference<>(observer);
            deleteObserver = NotificationCenter.defaultCenter.addObserver(
                    "ProjectDeletedNotificationName",
                    new NotificationCenter.Observer() {
                        @Override
                        public void onNotification(@NonNull final NotificationCenter.Notification notification) {
                            final Asset asset = weakSelf.get();
                            if (asset != null) {
                                // The notification's extraData must be an Asset, or the cast
                                // throws.
                                asset.onAssetDeleted((Asset) notification.extraData);
                            }
                        }
                    });
            saveObserver = NotificationCenter.defaultCenter.addObserver(
                    "ProjectDidSaveNotificationName",
                    new NotificationCenter.Observer() {
                        @Override
                        public void onNotification(@NonNull final NotificationCenter.Notification notification) {
                            final Asset asset = weakSelf.get();
                            if (asset != null) {
                                asset.onAssetSaved((Asset) notification.extraData);
                            }
                        }
                    });
        }

        /**
         * Unregisters both observers.
         */
        protected void release() {
            deleteObserver.release();
            saveObserver.release();
        }
    }
}
