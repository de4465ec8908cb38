package kd.scm.common.helper.multisystemjoint.constant;

/**
 * Stand-in for the joint framework's parameter form of a service call: GATHERMAP sends the param
 * map as the one argument, PARAMLIST sends the map's values as the arguments.
 */
public enum MServiceParamType {
    GATHERMAP,
    PARAMLIST
}
