/*
 * Holds integer identifiers in mutable static fields of an abstract class, read as ResIdsI.idA
 * without creating an instance. The 439 lettered fields come in blocks of 26, except the last
 * block, a7 to w7, which has 23. In value order the blocks alternate by case: a to z, A to Z, a0
 * to z0, A0 to Z0, and so on up to a7 to w7. Each block starts one above the last value of the
 * block before it. Declaration order differs, with every uppercase block first, so a field's next
 * value up often sits far away in the source. Ten named fields at the end copy layout ids from
 * app.R.
 */
package app.resources;

// Generated resource identifiers.
public abstract class ResIdsI {
    /**
     * These fields are public static but not final, so any code can reassign them, and they are
     * not constant expressions. That rules them out as switch case labels or annotation values.
     * Every lettered value is distinct: each block increases and no two blocks overlap. This
     * block starts at 2131558455, one above idz (2131558454) in the lowercase block further down.
     */
    public static int idA = 2131558455;
    /**
     * idB is 2131558457, two above idA, so no field in this class holds 2131558456. Skips like
     * this occur in every block except A5, so in general a field's value cannot be worked out from
     * its block's first value and the letter's position.
     */
    public static int idB = 2131558457;
    public static int idC = 2131558458;
    public static int idD = 2131558459;
    public static int idE = 2131558460;
    public static int idF = 2131558461;
    public static int idG = 2131558462;
    public static int idH = 2131558463;
    public static int idI = 2131558464;
    /**
     * idJ skips 2131558465 after idI (2131558464). This block ends with idZ at 2131558482, just
     * below ida0 (2131558483).
     */
    public static int idJ = 2131558466;
    public static int idK = 2131558467;
    public static int idL = 2131558468;
    public static int idM = 2131558469;
    public static int idN = 2131558470;
    public static int idO = 2131558471;
    public static int idP = 2131558472;
    public static int idQ = 2131558473;
    public static int idR = 2131558474;
    public static int idS = 2131558475;
    public static int idT = 2131558476;
    public static int idU = 2131558477;
    public static int idV = 2131558478;
    public static int idW = 2131558479;
    public static int idX = 2131558480;
    public static int idY = 2131558481;
    public static int idZ = 2131558482;

    /**
     * A0 starts at 2131558527, one above idz0 (2131558526), and ends with idZ0 at 2131558568, one
     * below ida1, so in value order it sits between the a0 and a1 blocks.
     */
    public static int idA0 = 2131558527;
    public static int idB0 = 2131558528;
    public static int idC0 = 2131558529;
    public static int idD0 = 2131558530;
    public static int idE0 = 2131558531;
    public static int idF0 = 2131558532;
    public static int idG0 = 2131558533;
    public static int idH0 = 2131558534;
    /**
     * idI0 jumps from idH0 (2131558534) to 2131558551, so the 16 values 2131558535 through
     * 2131558550 have no field here; that is the widest gap inside any uppercase block.
     */
    public static int idI0 = 2131558551;
    public static int idJ0 = 2131558552;
    public static int idK0 = 2131558553;
    public static int idL0 = 2131558554;
    public static int idM0 = 2131558555;
    public static int idN0 = 2131558556;
    public static int idO0 = 2131558557;
    public static int idP0 = 2131558558;
    public static int idQ0 = 2131558559;
    public static int idR0 = 2131558560;
    public static int idS0 = 2131558561;
    public static int idT0 = 2131558562;
    public static int idU0 = 2131558563;
    public static int idV0 = 2131558564;
    public static int idW0 = 2131558565;
    public static int idX0 = 2131558566;
    public static int idY0 = 2131558567;
    public static int idZ0 = 2131558568;

    /**
     * A1 runs from 2131558597, one above idz1 (2131558596), to idZ1 at 2131558623, and its only
     * gap is 2131558599, skipped before idC1.
     */
    public static int idA1 = 2131558597;
    public static int idB1 = 2131558598;
    public static int idC1 = 2131558600;
    public static int idD1 = 2131558601;
    public static int idE1 = 2131558602;
    public static int idF1 = 2131558603;
    public static int idG1 = 2131558604;
    public static int idH1 = 2131558605;
    public static int idI1 = 2131558606;
    public static int idJ1 = 2131558607;
    public static int idK1 = 2131558608;
    public static int idL1 = 2131558609;
    public static int idM1 = 2131558610;
    public static int idN1 = 2131558611;
    public static int idO1 = 2131558612;
    public static int idP1 = 2131558613;
    public static int idQ1 = 2131558614;
    public static int idR1 = 2131558615;
    public static int idS1 = 2131558616;
    public static int idT1 = 2131558617;
    public static int idU1 = 2131558618;
    public static int idV1 = 2131558619;
    public static int idW1 = 2131558620;
    public static int idX1 = 2131558621;
    public static int idY1 = 2131558622;
    public static int idZ1 = 2131558623;

    /**
     * A2 covers 2131558656 to 2131558687, which is 32 values for 26 fields, so six values in that
     * span have no field: one before idG2, four before idH2 and one before idR2.
     */
    public static int idA2 = 2131558656;
    public static int idB2 = 2131558657;
    public static int idC2 = 2131558658;
    public static int idD2 = 2131558659;
    public static int idE2 = 2131558660;
    public static int idF2 = 2131558661;
    public static int idG2 = 2131558663;
    public static int idH2 = 2131558668;
    public static int idI2 = 2131558669;
    public static int idJ2 = 2131558670;
    public static int idK2 = 2131558671;
    public static int idL2 = 2131558672;
    public static int idM2 = 2131558673;
    public static int idN2 = 2131558674;
    public static int idO2 = 2131558675;
    public static int idP2 = 2131558676;
    public static int idQ2 = 2131558677;
    public static int idR2 = 2131558679;
    public static int idS2 = 2131558680;
    public static int idT2 = 2131558681;
    public static int idU2 = 2131558682;
    public static int idV2 = 2131558683;
    public static int idW2 = 2131558684;
    public static int idX2 = 2131558685;
    public static int idY2 = 2131558686;
    public static int idZ2 = 2131558687;

    /**
     * A3 starts at 2131558740, one above idz3 (2131558739). Single values are skipped before idC3,
     * idG3 and idR3, so idZ3 ends at 2131558768.
     */
    public static int idA3 = 2131558740;
    public static int idB3 = 2131558741;
    public static int idC3 = 2131558743;
    public static int idD3 = 2131558744;
    public static int idE3 = 2131558745;
    public static int idF3 = 2131558746;
    public static int idG3 = 2131558748;
    public static int idH3 = 2131558749;
    public static int idI3 = 2131558750;
    public static int idJ3 = 2131558751;
    public static int idK3 = 2131558752;
    public static int idL3 = 2131558753;
    public static int idM3 = 2131558754;
    public static int idN3 = 2131558755;
    public static int idO3 = 2131558756;
    public static int idP3 = 2131558757;
    public static int idQ3 = 2131558758;
    public static int idR3 = 2131558760;
    public static int idS3 = 2131558761;
    public static int idT3 = 2131558762;
    public static int idU3 = 2131558763;
    public static int idV3 = 2131558764;
    public static int idW3 = 2131558765;
    public static int idX3 = 2131558766;
    public static int idY3 = 2131558767;
    public static int idZ3 = 2131558768;

    /**
     * A4 runs from 2131558845, one above idz4 (2131558844), to idZ4 at 2131558872, with single
     * skips before idF4 and idQ4.
     */
    public static int idA4 = 2131558845;
    public static int idB4 = 2131558846;
    public static int idC4 = 2131558847;
    public static int idD4 = 2131558848;
    public static int idE4 = 2131558849;
    public static int idF4 = 2131558851;
    public static int idG4 = 2131558852;
    public static int idH4 = 2131558853;
    public static int idI4 = 2131558854;
    public static int idJ4 = 2131558855;
    public static int idK4 = 2131558856;
    public static int idL4 = 2131558857;
    public static int idM4 = 2131558858;
    public static int idN4 = 2131558859;
    public static int idO4 = 2131558860;
    public static int idP4 = 2131558861;
    public static int idQ4 = 2131558863;
    public static int idR4 = 2131558864;
    public static int idS4 = 2131558865;
    public static int idT4 = 2131558866;
    public static int idU4 = 2131558867;
    public static int idV4 = 2131558868;
    public static int idW4 = 2131558869;
    public static int idX4 = 2131558870;
    public static int idY4 = 2131558871;
    public static int idZ4 = 2131558872;

    /**
     * A5 is the one block with no gap: idA5 (2131558902) through idZ5 (2131558927) are exactly 26
     * consecutive values. Here each value equals idA5 plus the letter's zero-based position, e.g.
     * idK5 = 2131558902 + 10 = 2131558912.
     */
    public static int idA5 = 2131558902;
    public static int idB5 = 2131558903;
    public static int idC5 = 2131558904;
    public static int idD5 = 2131558905;
    public static int idE5 = 2131558906;
    public static int idF5 = 2131558907;
    public static int idG5 = 2131558908;
    public static int idH5 = 2131558909;
    public static int idI5 = 2131558910;
    public static int idJ5 = 2131558911;
    public static int idK5 = 2131558912;
    public static int idL5 = 2131558913;
    public static int idM5 = 2131558914;
    public static int idN5 = 2131558915;
    public static int idO5 = 2131558916;
    public static int idP5 = 2131558917;
    public static int idQ5 = 2131558918;
    public static int idR5 = 2131558919;
    public static int idS5 = 2131558920;
    public static int idT5 = 2131558921;
    public static int idU5 = 2131558922;
    public static int idV5 = 2131558923;
    public static int idW5 = 2131558924;
    public static int idX5 = 2131558925;
    public static int idY5 = 2131558926;
    public static int idZ5 = 2131558927;

    /**
     * A6 starts at 2131558961, one above idz6 (2131558960), and ends with idZ6 at 2131558989, one
     * below ida7.
     */
    public static int idA6 = 2131558961;
    public static int idB6 = 2131558962;
    public static int idC6 = 2131558963;
    public static int idD6 = 2131558964;
    public static int idE6 = 2131558965;
    public static int idF6 = 2131558966;
    public static int idG6 = 2131558967;
    public static int idH6 = 2131558968;
    public static int idI6 = 2131558969;
    public static int idJ6 = 2131558970;
    public static int idK6 = 2131558971;
    /**
     * idL6 follows idK6 (2131558971) after three missing values, 2131558972 to 2131558974. That is
     * the only gap in A6; from idL6 on, values climb by one.
     */
    public static int idL6 = 2131558975;
    public static int idM6 = 2131558976;
    public static int idN6 = 2131558977;
    public static int idO6 = 2131558978;
    public static int idP6 = 2131558979;
    public static int idQ6 = 2131558980;
    public static int idR6 = 2131558981;
    public static int idS6 = 2131558982;
    public static int idT6 = 2131558983;
    public static int idU6 = 2131558984;
    public static int idV6 = 2131558985;
    public static int idW6 = 2131558986;
    public static int idX6 = 2131558987;
    public static int idY6 = 2131558988;
    public static int idZ6 = 2131558989;

    /**
     * Holds the smallest lettered value, 2131558428. idz at 2131558454 is followed by idA at
     * 2131558455.
     */
    public static int ida = 2131558428;
    public static int idb = 2131558429;
    public static int idc = 2131558430;
    public static int idd = 2131558431;
    public static int ide = 2131558432;
    public static int idf = 2131558433;
    public static int idg = 2131558434;
    public static int idh = 2131558435;
    public static int idi = 2131558436;
    public static int idj = 2131558437;
    /**
     * idk skips 2131558438 after idj, the only gap in this block, so a to z span 27 values.
     */
    public static int idk = 2131558439;
    public static int idl = 2131558440;
    public static int idm = 2131558441;
    public static int idn = 2131558442;
    public static int ido = 2131558443;
    public static int idp = 2131558444;
    public static int idq = 2131558445;
    public static int idr = 2131558446;
    public static int ids = 2131558447;
    public static int idt = 2131558448;
    public static int idu = 2131558449;
    public static int idv = 2131558450;
    public static int idw = 2131558451;
    public static int idx = 2131558452;
    public static int idy = 2131558453;
    public static int idz = 2131558454;

    /**
     * a0 starts at 2131558483, one above idZ (2131558482), so in value order it continues the
     * A-to-Z block, not the a-to-z block it follows in the source. It spans 44 values, through
     * idz0 at 2131558526, for 26 fields.
     */
    public static int ida0 = 2131558483;
    public static int idb0 = 2131558484;
    /**
     * idc0 skips four values after idb0 (2131558484). The a0 block also has gaps before ide0,
     * idg0, idp0, idr0 and idx0, 18 missing values in all.
     */
    public static int idc0 = 2131558489;
    public static int idd0 = 2131558490;
    public static int ide0 = 2131558494;
    public static int idf0 = 2131558495;
    public static int idg0 = 2131558499;
    public static int idh0 = 2131558500;
    public static int idi0 = 2131558501;
    public static int idj0 = 2131558502;
    public static int idk0 = 2131558503;
    public static int idl0 = 2131558504;
    public static int idm0 = 2131558505;
    public static int idn0 = 2131558506;
    public static int ido0 = 2131558507;
    /**
     * idp0 jumps five values, from ido0 (2131558507) to 2131558513.
     */
    public static int idp0 = 2131558513;
    public static int idq0 = 2131558514;
    public static int idr0 = 2131558516;
    public static int ids0 = 2131558517;
    public static int idt0 = 2131558518;
    public static int idu0 = 2131558519;
    public static int idv0 = 2131558520;
    public static int idw0 = 2131558521;
    public static int idx0 = 2131558524;
    public static int idy0 = 2131558525;
    public static int idz0 = 2131558526;

    /**
     * a1 runs from 2131558569, one above idZ0 (2131558568), to idz1 at 2131558596. It skips only
     * 2131558579 before idk1 and 2131558593 before idx1.
     */
    public static int ida1 = 2131558569;
    public static int idb1 = 2131558570;
    public static int idc1 = 2131558571;
    public static int idd1 = 2131558572;
    public static int ide1 = 2131558573;
    public static int idf1 = 2131558574;
    public static int idg1 = 2131558575;
    public static int idh1 = 2131558576;
    public static int idi1 = 2131558577;
    public static int idj1 = 2131558578;
    public static int idk1 = 2131558580;
    public static int idl1 = 2131558581;
    public static int idm1 = 2131558582;
    public static int idn1 = 2131558583;
    public static int ido1 = 2131558584;
    public static int idp1 = 2131558585;
    public static int idq1 = 2131558586;
    public static int idr1 = 2131558587;
    public static int ids1 = 2131558588;
    public static int idt1 = 2131558589;
    public static int idu1 = 2131558590;
    public static int idv1 = 2131558591;
    public static int idw1 = 2131558592;
    public static int idx1 = 2131558594;
    public static int idy1 = 2131558595;
    public static int idz1 = 2131558596;

    /**
     * a2 starts at 2131558624, one above idZ1 (2131558623), and ends at idz2 (2131558655), one
     * below idA2.
     */
    public static int ida2 = 2131558624;
    public static int idb2 = 2131558625;
    public static int idc2 = 2131558626;
    public static int idd2 = 2131558628;
    public static int ide2 = 2131558629;
    public static int idf2 = 2131558630;
    public static int idg2 = 2131558633;
    public static int idh2 = 2131558634;
    public static int idi2 = 2131558635;
    public static int idj2 = 2131558636;
    public static int idk2 = 2131558637;
    public static int idl2 = 2131558638;
    public static int idm2 = 2131558639;
    public static int idn2 = 2131558640;
    public static int ido2 = 2131558641;
    public static int idp2 = 2131558642;
    public static int idq2 = 2131558643;
    public static int idr2 = 2131558644;
    public static int ids2 = 2131558646;
    public static int idt2 = 2131558647;
    public static int idu2 = 2131558648;
    public static int idv2 = 2131558650;
    public static int idw2 = 2131558652;
    public static int idx2 = 2131558653;
    public static int idy2 = 2131558654;
    public static int idz2 = 2131558655;

    /**
     * a3 spans 52 values, 2131558688 to 2131558739, for 26 fields, so half the span has no field;
     * 24 of the 26 empty values fall in the two runs before idd3 and idh3.
     */
    public static int ida3 = 2131558688;
    public static int idb3 = 2131558689;
    public static int idc3 = 2131558690;
    /**
     * idd3 at 2131558699 follows idc3 (2131558690), leaving eight values without a field.
     */
    public static int idd3 = 2131558699;
    public static int ide3 = 2131558700;
    public static int idf3 = 2131558701;
    public static int idg3 = 2131558702;
    /**
     * idh3 follows idg3 (2131558702) after the sixteen values 2131558703 to 2131558718.
     */
    public static int idh3 = 2131558719;
    public static int idi3 = 2131558720;
    public static int idj3 = 2131558721;
    public static int idk3 = 2131558722;
    public static int idl3 = 2131558725;
    public static int idm3 = 2131558726;
    public static int idn3 = 2131558727;
    public static int ido3 = 2131558728;
    public static int idp3 = 2131558729;
    public static int idq3 = 2131558730;
    public static int idr3 = 2131558731;
    public static int ids3 = 2131558732;
    public static int idt3 = 2131558733;
    public static int idu3 = 2131558734;
    public static int idv3 = 2131558735;
    public static int idw3 = 2131558736;
    public static int idx3 = 2131558737;
    public static int idy3 = 2131558738;
    public static int idz3 = 2131558739;

    public static int ida4 = 2131558769;
    public static int idb4 = 2131558771;
    public static int idc4 = 2131558772;
    /**
     * idd4 jumps 34 values, from idc4 (2131558772) to 2131558807, the widest gap between
     * neighbouring fields in any block. With a further 13-value gap before idf4, the a4 block
     * spans 76 values for its 26 fields.
     */
    public static int idd4 = 2131558807;
    public static int ide4 = 2131558808;
    public static int idf4 = 2131558822;
    public static int idg4 = 2131558823;
    public static int idh4 = 2131558824;
    public static int idi4 = 2131558825;
    public static int idj4 = 2131558826;
    public static int idk4 = 2131558827;
    public static int idl4 = 2131558828;
    public static int idm4 = 2131558829;
    public static int idn4 = 2131558830;
    public static int ido4 = 2131558832;
    public static int idp4 = 2131558833;
    public static int idq4 = 2131558834;
    public static int idr4 = 2131558835;
    public static int ids4 = 2131558836;
    public static int idt4 = 2131558837;
    public static int idu4 = 2131558838;
    public static int idv4 = 2131558840;
    public static int idw4 = 2131558841;
    public static int idx4 = 2131558842;
    public static int idy4 = 2131558843;
    public static int idz4 = 2131558844;

    /**
     * a5 runs from 2131558873, one above idZ4 (2131558872), to idz5 at 2131558901, one below idA5,
     * skipping single values before idd5, ido5 and idp5.
     */
    public static int ida5 = 2131558873;
    public static int idb5 = 2131558874;
    public static int idc5 = 2131558875;
    public static int idd5 = 2131558877;
    public static int ide5 = 2131558878;
    public static int idf5 = 2131558879;
    public static int idg5 = 2131558880;
    public static int idh5 = 2131558881;
    public static int idi5 = 2131558882;
    public static int idj5 = 2131558883;
    public static int idk5 = 2131558884;
    public static int idl5 = 2131558885;
    public static int idm5 = 2131558886;
    public static int idn5 = 2131558887;
    public static int ido5 = 2131558889;
    public static int idp5 = 2131558891;
    public static int idq5 = 2131558892;
    public static int idr5 = 2131558893;
    public static int ids5 = 2131558894;
    public static int idt5 = 2131558895;
    public static int idu5 = 2131558896;
    public static int idv5 = 2131558897;
    public static int idw5 = 2131558898;
    public static int idx5 = 2131558899;
    public static int idy5 = 2131558900;
    public static int idz5 = 2131558901;

    /**
     * a6 starts at 2131558928, one above idZ5 (2131558927). Its largest gap is the three values
     * 2131558953 to 2131558955, just before idv6.
     */
    public static int ida6 = 2131558928;
    public static int idb6 = 2131558929;
    public static int idc6 = 2131558930;
    public static int idd6 = 2131558931;
    public static int ide6 = 2131558932;
    public static int idf6 = 2131558935;
    public static int idg6 = 2131558936;
    public static int idh6 = 2131558937;
    public static int idi6 = 2131558938;
    public static int idj6 = 2131558939;
    public static int idk6 = 2131558941;
    public static int idl6 = 2131558942;
    public static int idm6 = 2131558943;
    public static int idn6 = 2131558944;
    public static int ido6 = 2131558945;
    public static int idp6 = 2131558946;
    public static int idq6 = 2131558947;
    public static int idr6 = 2131558949;
    public static int ids6 = 2131558950;
    public static int idt6 = 2131558951;
    public static int idu6 = 2131558952;
    public static int idv6 = 2131558956;
    public static int idw6 = 2131558957;
    public static int idx6 = 2131558958;
    public static int idy6 = 2131558959;
    public static int idz6 = 2131558960;

    /**
     * a7 is the last block and the only one short of 26. Its 23 fields run from 2131558990, one
     * above idZ6 (2131558989), to idw7 at 2131559028, the largest lettered value; there is no x7,
     * y7 or z7 field.
     */
    public static int ida7 = 2131558990;
    public static int idb7 = 2131558991;
    public static int idc7 = 2131558992;
    public static int idd7 = 2131558995;
    /**
     * ide7 follows idd7 (2131558995) after seven missing values, 2131558996 to 2131559002.
     */
    public static int ide7 = 2131559003;
    public static int idf7 = 2131559004;
    public static int idg7 = 2131559005;
    public static int idh7 = 2131559006;
    public static int idi7 = 2131559007;
    public static int idj7 = 2131559008;
    public static int idk7 = 2131559009;
    public static int idl7 = 2131559010;
    public static int idm7 = 2131559011;
    public static int idn7 = 2131559013;
    public static int ido7 = 2131559016;
    public static int idp7 = 2131559017;
    public static int idq7 = 2131559018;
    public static int idr7 = 2131559019;
    public static int ids7 = 2131559023;
    public static int idt7 = 2131559024;
    public static int idu7 = 2131559025;
    public static int idv7 = 2131559027;
    public static int idw7 = 2131559028;

    /**
     * Named fields: each holds the layout id of the same name from the generated app.R, not a
     * literal, so the block rules above do not cover them.
     */
    public static int mainLayout = app.R.layout.main_activity;
    /**
     * These named fields are read from app.R when ResIdsI is initialized, after every lettered
     * field has been assigned in declaration order. A later write to one of them changes only the
     * field in this class, not the app.R value it was copied from.
     */
    public static int signInPromptLayout = app.R.layout.sign_in_prompt;
    public static int registerPromptLayout = app.R.layout.register_prompt;
    public static int profileLayout = app.R.layout.profile;
    public static int avatarCameraLayout = app.R.layout.avatar_camera;
    public static int signInLayout = app.R.layout.sign_in;
    public static int registerLayout = app.R.layout.register;
    public static int emailRegisterLayout = app.R.layout.email_register;
    public static int editProfileLayout = app.R.layout.edit_profile;
    public static int photoLayout = app.R.layout.photo;
}
