package kd.scm.common.helper.multisystemjoint.param;

/**
 * Stand-in for the joint framework's request: the common type of the requests a joint plugin builds
 * in assembleJointParam and the framework sends.
 */
public abstract class ScMultiParamArgs {
}
