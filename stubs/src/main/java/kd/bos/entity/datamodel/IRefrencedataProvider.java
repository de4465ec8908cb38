package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Stand-in for the platform's referenced-data provider: fills the referenced rows of objects being
 * built.
 */
public interface IRefrencedataProvider {

    void fillReferenceData(Object[] objects, IDataEntityType type);
}
