/*
 * Defines the message types posted on the event bus. Subscribers choose a handler by the event's
 * class, and the classes that carry data hold it in public fields set by their constructors.
 */
package net.garnetor.garnetor_android.misc;

import java.util.List;

import net.garnetor.garnetor_android.model.entity.Photo;

/**
 * Event classes posted on the EventBus.
 */
public class Event {

    /**
     * Dummy object
     */
    public static class PhotosChanged {
    }

    public static class PermissionGranted {
        /**
         * Holds the caller's array itself rather than a copy, so later changes to that array are
         * seen by subscribers.
         */
        public String[] permissions;
        public PermissionGranted(String[] permissions) {
            this.permissions = permissions;
        }
    }

    public static class OrientationChanged {
        public int orientation;
        public OrientationChanged(int orientation) {
            this.orientation = orientation;
        }
    }

    public static class PhotosStateChanged {
        /**
         * Stores the given list reference as it is, so it shares any later changes the sender
         * makes.
         */
        public List<Photo> changedPhotos;
        public PhotosStateChanged(List<Photo> p) {
            changedPhotos = p;
        }
    }

    /**
     * Carries no data; its class alone tells subscribers that stored data changed.
     */
    public static class DatabaseChanged {
    }

    public static class DeveloperModeChanged {
        public boolean isOn;
        public DeveloperModeChanged(boolean isOn) {
            this.isOn = isOn;
        }
    }

    public static class PhysicianModeChanged {
        public boolean isOn;
        public PhysicianModeChanged(boolean isOn) {
            this.isOn = isOn;
        }
    }

    public static class ReadMoreClickedInIntro {
    }


}
