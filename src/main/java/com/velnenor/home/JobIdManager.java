package com.velnenor.home;

/**
 * This represents a JobId Manager who will be responsible of obtaining a unique jobId.
 */
public final class JobIdManager {
    private static final int OBJECT_ID_BIT = 16;
    private static final int OBJECT_ID_MASK = 0xFFFF;
    private static final int MAX_ID = 65535;
    private static int sObjectId = 1;

    /**
     * Creates a job id from a job type and an object id.
     * @param jobType identifies the job type.
     * @param objectId id of an object that the job is bound to.
     * @return Unique JobId.
     */
    public static int getJobId(int jobType, int objectId) {
        if (objectId > MAX_ID || objectId <= 0) {
            throw new IllegalArgumentException(
                    String.format("objectId %s should be in range is [%s-%s]", objectId, 1, MAX_ID));
        }
        // The job type fills the upper 16 bits and the object id the lower 16. Type 3 with object
        // 5 gives 0x30005 (196613). Type bits above 16 are shifted out.
        return (jobType << OBJECT_ID_BIT) | objectId;
    }

    /**
     * Get a new job id for the given job type, using the next object id.
     * @param jobType identifies the job type.
     * @return Unique JobId.
     */
    public static int getNewJobId(int jobType) {
        // keep the object id within [1-MAX_ID]
        sObjectId = sObjectId % MAX_ID + 1;
        return getJobId(jobType, sObjectId);
    }

    /**
     * Extracts the objectId from the JobId.
     * @param jobId a unique job id.
     * @return the object id part of the job id.
     */
    public static int getObjectId(int jobId) {
        // Recovers the lower 16 bits. For 0x30005 this is 5.
        return jobId & OBJECT_ID_MASK;
    }
}
