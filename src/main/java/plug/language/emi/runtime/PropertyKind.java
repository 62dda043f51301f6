package plug.language.emi.runtime;

/**
 * Keys of a configuration file; each is written in lower case, e.g. "emi_model=LevelCrossing.json".
 */
public enum PropertyKind {
	MODE, ADDRESS, PORT, EMI_MODEL, EMI_HOME, TARGET, COMPILER, MAKE_TOOL, DWARF_TOOL, WITH_TRANSLATION,
	WITH_ATOM_EVALUATION, WITH_ATOM_SIDE_EFFECT_CHECKING
}
