package clar.ghana.luna;

/** A load of a cache file that waits for the cache service. */
final class CacheLoadRequest {
}
