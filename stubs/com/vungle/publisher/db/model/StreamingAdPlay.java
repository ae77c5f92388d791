/*
 * Stand-in for a model class of Vungle's ad SDK, which no registry serves: only the nested Factory
 * that the generated StreamingAdPlay$Factory_Factory builds and injects.
 */
package com.vungle.publisher.db.model;

public class StreamingAdPlay {

    public static class Factory {

        public Factory() {
        }
    }
}
