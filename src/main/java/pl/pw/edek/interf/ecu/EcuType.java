/*
 * Maps each supported control unit to a short display name, a resource key for its localized
 * description, a one-byte bus address and the class that drives it. A constant is looked up by its
 * Java name through ofNullable, and createEcuInstance then builds its driver reflectively around a
 * CarAdapter and tags it with the constant. The nested comparator orders constants for display
 * with MOTOR first and the rest by short name.
 */
package pl.pw.edek.interf.ecu;

import java.util.Comparator;

import pl.pw.edek.adapter.CarAdapter;
import pl.pw.edek.ecu.D_ACC;
import pl.pw.edek.ecu.D_AHM;
import pl.pw.edek.ecu.D_ARS;
import pl.pw.edek.ecu.D_BFS;
import pl.pw.edek.ecu.D_CAS;
import pl.pw.edek.ecu.D_CVM;
import pl.pw.edek.ecu.D_DSC;
import pl.pw.edek.ecu.D_DWA;
import pl.pw.edek.ecu.D_EDC;
import pl.pw.edek.ecu.D_EGS;
import pl.pw.edek.ecu.D_EHC;
import pl.pw.edek.ecu.D_EKP;
import pl.pw.edek.ecu.D_EMF;
import pl.pw.edek.ecu.D_EPS;
import pl.pw.edek.ecu.D_FAS;
import pl.pw.edek.ecu.D_FLA;
import pl.pw.edek.ecu.D_FZD;
import pl.pw.edek.ecu.D_HKL;
import pl.pw.edek.ecu.D_KBM;
import pl.pw.edek.ecu.D_KLIMA;
import pl.pw.edek.ecu.D_KOMBI;
import pl.pw.edek.ecu.D_LM;
import pl.pw.edek.ecu.D_MMI;
import pl.pw.edek.ecu.D_NAV;
import pl.pw.edek.ecu.D_PDC;
import pl.pw.edek.ecu.D_POW;
import pl.pw.edek.ecu.D_RDC;
import pl.pw.edek.ecu.D_RLS;
import pl.pw.edek.ecu.D_RLS_LIN;
import pl.pw.edek.ecu.D_SBSL;
import pl.pw.edek.ecu.D_SBSL2;
import pl.pw.edek.ecu.D_SBSR;
import pl.pw.edek.ecu.D_SBSR2;
import pl.pw.edek.ecu.D_SFZ;
import pl.pw.edek.ecu.D_SHD;
import pl.pw.edek.ecu.D_SIM;
import pl.pw.edek.ecu.D_SINE;
import pl.pw.edek.ecu.D_STVL;
import pl.pw.edek.ecu.D_STVR;
import pl.pw.edek.ecu.D_SZL;
import pl.pw.edek.ecu.D_TEL;
import pl.pw.edek.ecu.D_VGSG;
import pl.pw.edek.ecu.D_VGSG83;
import pl.pw.edek.ecu.D_ZGM;
import pl.pw.edek.ecu.MOTOR;
import pl.pw.edek.ecu.MOTOR_2;
import pl.pw.edek.ecu.ds2.AIRBAG_DS2;
import pl.pw.edek.ecu.ds2.CVM_DS2;
import pl.pw.edek.ecu.ds2.DSC_DS2;
import pl.pw.edek.ecu.ds2.EGS_DS2;
import pl.pw.edek.ecu.ds2.EWS_DS2;
import pl.pw.edek.ecu.ds2.IHKA_DS2;
import pl.pw.edek.ecu.ds2.KOMBI_DS2;
import pl.pw.edek.ecu.ds2.LCM_DS2;
import pl.pw.edek.ecu.ds2.PDC_DS2;
import pl.pw.edek.ecu.ds2.RADIO_DS2;
import pl.pw.edek.ecu.ds2.ZKE_DS2;
import pl.pw.edek.ecu.f.G_ACC;
import pl.pw.edek.ecu.f.G_AHM;
import pl.pw.edek.ecu.f.G_AIRBAG;
import pl.pw.edek.ecu.f.G_CAS;
import pl.pw.edek.ecu.f.G_DSC;
import pl.pw.edek.ecu.f.G_ECALL;
import pl.pw.edek.ecu.f.G_EGS;
import pl.pw.edek.ecu.f.G_EHC;
import pl.pw.edek.ecu.f.G_EKP;
import pl.pw.edek.ecu.f.G_EMF;
import pl.pw.edek.ecu.f.G_ENS;
import pl.pw.edek.ecu.f.G_EPS;
import pl.pw.edek.ecu.f.G_FKA;
import pl.pw.edek.ecu.f.G_FRM;
import pl.pw.edek.ecu.f.G_FZD;
import pl.pw.edek.ecu.f.G_GWS;
import pl.pw.edek.ecu.f.G_HKFM;
import pl.pw.edek.ecu.f.G_HKL;
import pl.pw.edek.ecu.f.G_ICMQL;
import pl.pw.edek.ecu.f.G_ICMV;
import pl.pw.edek.ecu.f.G_JBBF;
import pl.pw.edek.ecu.f.G_KAFAS;
import pl.pw.edek.ecu.f.G_KLIMA;
import pl.pw.edek.ecu.f.G_KOMBI;
import pl.pw.edek.ecu.f.G_LHM_L;
import pl.pw.edek.ecu.f.G_LHM_R;
import pl.pw.edek.ecu.f.G_LMV;
import pl.pw.edek.ecu.f.G_MMI;
import pl.pw.edek.ecu.f.G_PDC;
import pl.pw.edek.ecu.f.G_PMA;
import pl.pw.edek.ecu.f.G_RDC;
import pl.pw.edek.ecu.f.G_RK_HL;
import pl.pw.edek.ecu.f.G_RK_HR;
import pl.pw.edek.ecu.f.G_RK_VL;
import pl.pw.edek.ecu.f.G_RK_VR;
import pl.pw.edek.ecu.f.G_SAS;
import pl.pw.edek.ecu.f.G_SCR;
import pl.pw.edek.ecu.f.G_SRR_HR;
import pl.pw.edek.ecu.f.G_SZL;
import pl.pw.edek.ecu.f.G_TEL;
import pl.pw.edek.ecu.f.G_TRSVC;
import pl.pw.edek.ecu.f.G_VDC;
import pl.pw.edek.ecu.f.G_ZBE;
import pl.pw.edek.ecu.f.G_ZGW;
import pl.pw.edek.resources.ResourceBundles;

/**
 * Constants group by driver package: the D_ and MOTOR entries use pl.pw.edek.ecu, the G_, FEM and
 * REM entries use the f package, and the _DS2 entries use the ds2 package. Addresses and short
 * names repeat across groups and within them, so neither identifies a constant on its own; only
 * the constant name does.
 */
public enum EcuType {
	MOTOR("MOTOR","module.motor", 0x12, MOTOR.class),
	MOTOR_2("MOTOR_2","module.motor.slave", 0x13, MOTOR_2.class),
	D_CAS("CAS","module.cas",0x40, D_CAS.class),
	D_POW("POW","module.pow", 0x43, D_POW.class),
	D_KBM("FRM","module.frm", 0x72, D_KBM.class),
	D_LM("LM","module.lm",	0x70, D_LM.class),
	D_AHM("AHM","module.ahm", 0x71, D_AHM.class),
	D_ZGM("JBE","module.jbf", 0x00, D_ZGM.class),
	D_KOMBI("KOMBI", "module.kombi",0x60, D_KOMBI.class),
	D_EGS("EGS","module.egs", 0x18, D_EGS.class),
	D_VGSG("LMV","module.lmv", 0x19, D_VGSG.class),
	D_VGSG83("LMV E83","module.lmv", 0x34, D_VGSG83.class),
	D_EPS("EPS","module.eps", 0x30, D_EPS.class),
	D_DSC("DSC","module.dsc", 0x29, D_DSC.class),
	D_SIM("MRS","module.mrs", 0x01, D_SIM.class),
	D_STVL("STVL","module.stvl", 0x05, D_STVL.class),
	D_STVR("STVR","module.stvr", 0x06, D_STVR.class),
	D_SBSL2("SBSL","module.sbsl", 0xA1, D_SBSL2.class),
	D_SBSR2("SBSR","module.sbsr", 0xA2, D_SBSR2.class),
	D_SBSL("SBSL","module.sbsl.2", 0x09, D_SBSL.class),
	D_SBSR("SBSR","module.sbsr.2", 0x0A, D_SBSR.class),
	D_SFZ("SFZ","module.sfz", 0x0E, D_SFZ.class),
	D_SZL("SZL","module.szl", 0x02, D_SZL.class),
	D_MMI("CCC","module.ccc", 0x63, D_MMI.class),
	D_NAV("NAV","module.nav", 0x3B, D_NAV.class),
	D_KLIMA("IHKA","module.ihka", 0x78, D_KLIMA.class),
	D_PDC("PDC","module.pdc", 0x64, D_PDC.class),
	D_FZD("FZD","module.fzd", 0x56, D_FZD.class),
	D_DWA("DWA","module.dwa", 0x41, D_DWA.class),
	D_SINE("SINE","module.sine", 0x50, D_SINE.class),
	D_CVM("CTM","module.ctm", 0x24, D_CVM.class),
	D_RDC("RDC","module.rdc", 0x20, D_RDC.class),
	D_RLS("RLS","module.rls.can", 0x45, D_RLS.class),
	/**
	 * The only constant built with the five-argument constructor; its master address 0x56 is the
	 * same value the FZD entries use as their own address.
	 */
	D_RLS_LIN("RLS","module.rls.lin", 0x80, 0x56, D_RLS_LIN.class),
	D_FLA("FLA","module.fla", 0x5F, D_FLA.class),
	D_EDC("EDC","module.edc", 0x39, D_EDC.class),
	D_ARS("ARS","module.ars", 0x23, D_ARS.class),
	D_EKP("EKP","module.ekp", 0x17, D_EKP.class),
	D_SHD("SHD","module.shd", 0x44, D_SHD.class),
	D_EHC("EHC","module.ehc", 0x38, D_EHC.class),
	D_ACC("ACC","module.acc", 0x21, D_ACC.class),
	D_EMF("EMF","module.emf", 0x2A, D_EMF.class), 
	D_HKL("HKL","module.hkl", 0x6B, D_HKL.class), 
	D_TEL("TEL","module.tel", 0x36, D_TEL.class),  
	D_FAS("FAS","module.fas", 0x6D, D_FAS.class), 
	D_BFS("BFS","module.bfs", 0x6E, D_BFS.class), 
	
	/**
	 * FEM and REM below are driven by G_CAS and G_FRM, so ofNullable finds them by "FEM" and
	 * "REM", not by their class names.
	 */
	G_AIRBAG("AIRBAG","module.airbag", 0x01, G_AIRBAG.class), 
	FEM("FEM","module.fem", 0x40, G_CAS.class), 
	REM("REM","module.rem", 0x72, G_FRM.class), 
	G_DSC("DSC","module.dsc", 0x29, G_DSC.class), 
	G_EPS("EPS","module.eps", 0x30, G_EPS.class), 
	G_EGS("EGS","module.egs", 0x18, G_EGS.class), 
	G_LMV("LMV","module.lmv", 0x19, G_LMV.class), 
	G_RDC("RDC","module.rdc", 0x20, G_RDC.class), 
	G_ACC("ACC","module.acc", 0x21, G_ACC.class), 
	G_KLIMA("IHKA","module.ihka", 0x78, G_KLIMA.class), 
	G_MMI("CIC","module.cic", 0x63, G_MMI.class), 
	G_ICMQL("ICMQL","module.icmql", 0x1C, G_ICMQL.class), 
	G_EKP("EKP","module.ekp", 0x17, G_EKP.class), 
	G_EMF("EMF","module.emf", 0x2A, G_EMF.class), 
	G_FZD("FZD","module.fzd", 0x56, G_FZD.class), 
	G_KOMBI("KOMBI","module.kombi", 0x60, G_KOMBI.class), 
	G_ZBE("ZBE","module.zbe", 0x67, G_ZBE.class), 
	G_ZGW("ZGW","module.zgw", 0x10, G_ZGW.class), 
	G_SCR("SCR","module.scr", 0x0B, G_SCR.class), 
	G_HKL("HKL","module.hkl", 0x6B, G_HKL.class),
	G_HKFM("HKFM","module.hkl", 0x0D, G_HKFM.class),
	G_PDC("PDC","module.pdc", 0x64, G_PDC.class),
	G_JBBF("JBE","module.jbf", 0x00, G_JBBF.class),
	G_GWS("GWS","module.gws", 0x5E, G_GWS.class), 
	G_KAFAS("KAFAS","module.kafas", 0x5D, G_KAFAS.class), 
	G_TEL("TEL","module.tel", 0x36, G_TEL.class), 
	G_ECALL("TCB","module.tcb", 0x61, G_ECALL.class), 
	G_SZL("SZL","module.szl", 0x02, G_SZL.class),
	G_ICMV("VDM","module.vdm", 0x39, G_ICMV.class), 
	G_VDC("VDC","module.vdm", 0x76, G_VDC.class), 
	G_EHC("EHC","module.ehc", 0x38, G_EHC.class), 
	G_RK_VL("EDCSVL","module.edcsvl", 0xA5, G_RK_VL.class), 
	G_RK_VR("EDCSVR","module.edcsvr", 0xA6, G_RK_VR.class), 
	G_RK_HL("EDCSHL","module.edcshl", 0xA7, G_RK_HL.class), 
	G_RK_HR("EDCSHR","module.edcshr", 0xA8, G_RK_HR.class), 
	G_FKA("FKA","module.fka", 0x79, G_FKA.class), 
	G_TRSVC("TRSVC","module.trsvc", 0x77, G_TRSVC.class),  
	G_SAS("SAS","module.sas", 0x22, G_SAS.class),  
	G_PMA("PMA","module.pma", 0x2C, G_PMA.class), 
	G_LHM_L("FLEL","module.lhml", 0x43, G_LHM_L.class), 
	G_LHM_R("FLER","module.lhmr", 0x44, G_LHM_R.class), 
	G_SRR_HR("SSR","module.srrhr", 0x08, G_SRR_HR.class), 
	G_SRR_HL("SSR","module.srrhl", 0x2A, G_SRR_HR.class), 
	G_ENS("ENS","module.ens", 0x11, G_ENS.class), 
	G_AHM("AHM","module.ahm", 0x71, G_AHM.class), 
	DSC_DS2("DSC_DS2","module.dsc", 0x56, DSC_DS2.class),
	KOMBI_DS2("KOMBI","module.kombi", 0x80, KOMBI_DS2.class),
	EWS_DS2("EWS","module.ews", 0x44, EWS_DS2.class),
	EGS_DS2("EGS_DS2","module.egs", 0x32, EGS_DS2.class),
	AIRBAG_DS2("AIRBAG","module.airbag", 0xa4, AIRBAG_DS2.class),
	PDC_DS2("PDC","module.pdc", 0x60, PDC_DS2.class),
	IHKA_DS2("IHKA","module.ihka", 0x5b, IHKA_DS2.class),
	LCM_DS2("LCM_DS2","module.lm",  0xd0, LCM_DS2.class),
	ZKE_DS2("ZKE","module.zke",  0x00, ZKE_DS2.class),
	RADIO_DS2("RADIO","module.ccc",  0x68, RADIO_DS2.class),
	CVM_DS2("CVM","module.ctm",  0x9c, CVM_DS2.class);
	
	private final String shortName;
	private final String key;
	/**
	 * Stored as a signed byte, so addresses above 0x7F come out negative: 0xA1 is held as -95 and
	 * must be masked with 0xFF to compare against int addresses.
	 */
	private final byte ecuAddress;	
	private final Class<? extends BasicEcu> ecuClass;
	/**
	 * Zero for every constant created through the four-argument constructor.
	 */
	private final byte masterEcuAddress;
	
	/**
	 * Delegates with a master address of 0.
	 */
	private EcuType(String shortName, String key, int ecuAddress, Class<? extends BasicEcu> ecuClass) {
		this(shortName, key, ecuAddress, 0, ecuClass);
	}
	/**
	 * The int addresses are narrowed with a plain cast, so only their low eight bits are kept.
	 */
	private EcuType(String shortName, String key, int ecuAddress, int masterEcuAddress, Class<? extends BasicEcu> ecuClass) {
		this.shortName = shortName;
		this.key = key;
		this.ecuAddress = (byte)ecuAddress;
		this.ecuClass = ecuClass;
		this.masterEcuAddress = (byte)masterEcuAddress;
	}
	/**
	 * Matches the enum constant name exactly, not the short name: "D_CAS" returns D_CAS while
	 * "CAS" returns null. A null argument also returns null, because equals(null) is false for
	 * every name.
	 */
	public static EcuType ofNullable(String ecuName){
		for(EcuType et : values()) {
			if(et.name().equals(ecuName)) return et;
		}
		return null;
	}
	public String getShortName() {		return shortName;	}
	/**
	 * Resolves the text from the module bundle on every call, so it follows whatever locale that
	 * bundle was loaded with.
	 */
	public String getDescription() {		return ResourceBundles.MODULES.getString(key);	}
	public byte getEcuAddress() {		return ecuAddress;	}
	public byte getMasterEcuAddress() {		return masterEcuAddress;	}
	public Class<? extends BasicEcu> getEcuClass() {		return ecuClass;	}
	
	/**
	 * The driver class must have a public constructor that takes a single CarAdapter. Any failure,
	 * whether that constructor is missing, it throws, or setEcuType throws, becomes an
	 * EcuException whose message carries only the class's simple name.
	 */
	public BasicEcu createEcuInstance(CarAdapter carAdapter) throws EcuException {
		try {
			BasicEcu ecu = getEcuClass().getConstructor(CarAdapter.class).newInstance(carAdapter);
			ecu.setEcuType(this);
			return ecu;
		} catch (Exception e) {
			throw new EcuException("Cannot instantiate Ecu class " +getEcuClass().getSimpleName());
		}
	}
	
	/**
	 * Sorts nulls first, then MOTOR, then the rest by short name; MOTOR_2 gets no special place
	 * and sorts as "MOTOR_2".
	 */
	public static class EcuNameComparatorButMotorFirst implements Comparator<EcuType> {
		@Override
		public int compare(EcuType ecu1, EcuType ecu2) {
			// The default of -1 is the result when only ecu1 is null, so nulls sort ahead of real
			// constants.
			int ret = -1;
			if(ecu1 == null) {
				if(ecu2 == null)
					ret = 0;
			} else if(ecu2 == null)
				ret = 1;
			else if(ecu1 == EcuType.MOTOR)
				ret = ecu2 == EcuType.MOTOR ? 0 : -1;
			else if(ecu2 == EcuType.MOTOR)
				ret = 1;
			else
				ret = ecu1.getShortName().compareTo(ecu2.getShortName());
			// Constants with equal short names, such as D_SBSL and D_SBSL2 (both "SBSL"), compare
			// as 0 here even though they are different constants. D_CAS against D_DSC compares
			// "CAS" with "DSC" and gives a negative value.
			return ret;
		}
	}
}
