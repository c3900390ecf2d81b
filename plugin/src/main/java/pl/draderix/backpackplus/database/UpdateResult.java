package pl.draderix.backpackplus.database;

import java.sql.Timestamp;

/**
 * Whether an update changed a row, and the time it wrote.
 */
public record UpdateResult(boolean updated, Timestamp updatedAt) {
}
