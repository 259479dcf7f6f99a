package com.valdedor.bara;

/**
 * The cache as the screens hold it while they are bound to AudioCacheService.
 */
public interface CacheLoader extends AudioCacheContract {
}
