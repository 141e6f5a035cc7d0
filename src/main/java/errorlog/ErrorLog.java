package errorlog;

import storage.FileStorage;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error record stored as a json file
 */
public final class ErrorLog {
    private String fileName;
    private String errorMessage;
    private Long   timestamp;

    /**
     * Create instance of error with current timestamp
     * @param errorCause error cause to log
     */
    public ErrorLog(String errorCause){
        // The timestamp is in seconds, so 5999 ms gives 5 and the file name "error_log_5.json".
        // Two errors in the same second share one file name.
        timestamp = System.currentTimeMillis() / 1000;
        this.errorMessage = errorCause;
        this.fileName = new StringBuffer().append("error_log_").append(timestamp).append(".json").toString();
    }

    /**
     * Construct from saved json file
     * @param errorDocument error json file
     */
    public ErrorLog(File errorDocument){
        this.fileName = errorDocument.getName();
        JSONObject json = FileStorage.readJson(fileName, true);
        // If the file cannot be read, both fields stay null and isValid returns false.
        if(json != null) {
            // A file without a timestamp reads as 0, not null, so it still counts as valid.
            this.timestamp = json.optLong("timestamp", 0);
            this.errorMessage = json.optString("error_message", null);
        }
    }

    /**
     * Remove the json file
     */
    public void delete(){
        FileStorage.delete(fileName);
    }

    /**
     * Compares errors by timestamp
     * @param obj another error
     * @return -1 if this error has no timestamp, 1 if only another error has none; otherwise
     * a negative value if another error is earlier, a positive one if it is later, 0 if equal.
     */
    public int compareByTimestamp(ErrorLog obj){
        if(timestamp == null){
            return -1;
        }
        if(obj.timestamp == null){
            return 1;
        }
        // The arguments are reversed, so sorting with this comparator puts newer errors first.
        return obj.timestamp.compareTo(this.timestamp);
    }

    /**
     * Make representation of object in json
     * @return json object instance or null
     */
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            if(timestamp != null){
                json.put("timestamp", timestamp);
            }
            json.put("error_message", errorMessage);
        }
        catch (JSONException e){
            // On failure this returns null, and toString then returns null too.
            json = null;
        }

        return json;
    }

    /**
     * Check all important fields set
     * @return true if all fields are not null
     */
    public boolean isValid(){
        return this.errorMessage != null && this.timestamp != null;
    }

    /**
     * Save current instance as json file if it is valid
     */
    public void save(){
        if(isValid()){
            // Invalid records are never written; the file holds the JSON text from toString.
            FileStorage.write(fileName, toString());
        }
    }

    /**
     * @return json serialized instance
     */
    @Override
    public String toString(){
        JSONObject json = toJson();
        if(json == null){
            return null;
        }
        else {
            return json.toString();
        }
    }
}
