// Stand-in for the model interpreter's client library: the client of standalone mode. The
// interpreter stand-in does the work; a client built without atom evaluation or without
// translation refuses those requests.
package emi.analysis.standalone.client;

import emi.analysis.client.EMISynchronousClient;
import emi.analysis.exception.EMIException;
import emi.analysis.model.EMIAtom;
import emi.analysis.model.EMIConfiguration;
import emi.analysis.model.EMIFireableTransitionComposite;

import java.util.List;

public class EMISynchronousStandaloneClient extends EMISynchronousClient {

	private final boolean withTranslation;
	private final boolean withAtomEvaluation;

	private EMISynchronousStandaloneClient(String address, int port, boolean withTranslation,
			boolean withAtomEvaluation) throws EMIException {
		super(address, port);
		this.withTranslation = withTranslation;
		this.withAtomEvaluation = withAtomEvaluation;
	}

	public EMISynchronousStandaloneClient(String address, int port, String emiModel, String emiHome, String target,
			String compiler, String makeTool, String dwarfTool) throws EMIException {
		this(address, port, true, true);
	}

	public EMISynchronousStandaloneClient(String address, int port, String emiModel, String target, String dwarfTool)
			throws EMIException {
		this(address, port, true, false);
	}

	public EMISynchronousStandaloneClient(String address, int port, String emiModel, String emiHome, String target,
			String compiler, String makeTool) throws EMIException {
		this(address, port, false, true);
	}

	public EMISynchronousStandaloneClient(String address, int port) throws EMIException {
		this(address, port, false, false);
	}

	@Override
	public int[] evaluateAtoms(EMIAtom[] atoms, List<byte[]> params) throws EMIException {
		if (!withAtomEvaluation) {
			throw new EMIException("Atom evaluation is not enabled in this standalone client");
		}
		return super.evaluateAtoms(atoms, params);
	}

	@Override
	public String translateConfiguration(EMIConfiguration configuration) throws EMIException {
		if (!withTranslation) {
			throw new EMIException("Translation is not enabled in this standalone client");
		}
		return super.translateConfiguration(configuration);
	}

	@Override
	public String translateTransition(EMIFireableTransitionComposite transition) throws EMIException {
		if (!withTranslation) {
			throw new EMIException("Translation is not enabled in this standalone client");
		}
		return super.translateTransition(transition);
	}
}
