package kd.bos.dataentity.metadata;

/**
 * Stand-in for the platform's entity type interface: a marker the callers pass around.
 */
public interface IDataEntityType {
}
