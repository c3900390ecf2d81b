/*
 * Contract each storage backend fulfils: connecting and disconnecting, running prepared statements
 * that report a DatabaseStatus, and creating, finding, updating and listing backpacks by UUID.
 */
package pl.draderix.backpackplus.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.UUID;

import pl.draderix.backpackplus.BackpackContent.Backpack;

public interface IDatabase {
    DatabaseStatus connect();

    Connection getConnection();

    void disconnect();

    DatabaseStatus runSelectQuery(PreparedStatement preparedStatement);

    DatabaseStatus runQuery(PreparedStatement preparedStatement);

    boolean isConnected();

    void createBackpack(Backpack backpack);

    boolean backpackExists(UUID uuid);

    Backpack getBackpack(UUID uuid);

    /**
     * Content is a string that Database stores in the content column declared JSON.
     */
    void updateBackpack(UUID backpackUUID, String content);

    List<Backpack> getPlayerBackpacks(UUID player);
}
