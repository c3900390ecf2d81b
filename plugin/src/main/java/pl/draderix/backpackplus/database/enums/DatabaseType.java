/*
 * Names the database backends that a Database implementation can declare.
 */
package pl.draderix.backpackplus.database.enums;

public enum DatabaseType {

    MYSQL,
    SQLITE,
    POSTGRESQL

}
