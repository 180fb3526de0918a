package io.repro.android.message.model;

/**
 * One service of a push message: its name and the URLs of its image, tried in order.
 */
public class Panel {

    public enum Status {
        NOT_LOADED, LOADED_OK, LOADED_FAILED
    }

    private final String name;
    private final String[] imageUrls;
    private Status status = Status.NOT_LOADED;

    public Panel(String name, String... imageUrls) {
        this.name = name;
        this.imageUrls = imageUrls;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return hasImages() ? imageUrls[0] : null;
    }

    public String[] getImageUrls() {
        return imageUrls;
    }

    public boolean hasImages() {
        return imageUrls.length != 0;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
