/*
 * Describes the outcome of a database call as a constant that also carries a message, a boolean
 * flag and an optional result set. Each constant is a single shared instance, so values set
 * through the setters stay on it and are seen by every later user of that same constant.
 */
package pl.draderix.backpackplus.Database;

import java.sql.ResultSet;

public enum DatabaseStatus {

    Success(false),
    Failed(false),
    Error(false),
    /**
     * Built with the no-argument constructor, so it starts with an empty message, a false flag and
     * no result set, the same starting values as the three constants above.
     */
    Empty;

    private String message;
    private boolean status;
    private ResultSet resultSet;

    public String getMessage() {
        return message;
    }

    public void setMessage(String error) {
        this.message = error;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    // Constructor
    DatabaseStatus(boolean status, String message) {
        this.message = message;
        this.status = status;
        this.resultSet = null;
    }

    DatabaseStatus(boolean status) {
        this.message = "";
        this.resultSet = null;
        this.status = status;
    }

    DatabaseStatus() {
        this.message = "";
        this.resultSet = null;
        this.status = false;
    }


    DatabaseStatus(boolean status, ResultSet resultSet) {
        this.message = "";
        this.status = status;
        this.resultSet = resultSet;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public void setResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }


}
