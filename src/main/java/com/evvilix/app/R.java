package com.evvilix.app;

public final class R {
    private R() {}

    public static final class color {
        public static int blanc = 2131034145;
        public static int chaud = 2131034160;
        public static int givre = 2131034207;
        public static int icone_fond = 2131034210;
        public static int marque = 2131034817;
        public static int nuit = 2131035039;
        public static int texte = 2131035060;
        public static int texte_doux = 2131035061;

        private color() {}
    }

    public static final class drawable {
        public static int ic_accueil = 2131165318;
        public static int ic_appeler = 2131165319;
        public static int ic_demande = 2131165329;
        public static int ic_equipe = 2131165330;
        public static int ic_notif = 2131165342;
        public static int ic_plus = 2131165343;
        public static int icone_fond = 2131165345;

        private drawable() {}
    }

    public static final class id {
        public static int connecter = 2131230845;
        public static int erreur = 2131230903;
        public static int hors_ligne = 2131230941;
        public static int mot_de_passe = 2131231003;
        public static int nav = 2131231028;
        public static int nav_accueil = 2131231029;
        public static int nav_appeler = 2131231030;
        public static int nav_demande = 2131231031;
        public static int nav_equipe = 2131231032;
        public static int nav_plus = 2131231033;
        public static int progression = 2131231094;
        public static int racine = 2131231095;
        public static int reessayer = 2131231099;
        public static int tirer = 2131231202;
        public static int utilisateur = 2131231227;
        public static int web = 2131231237;

        private id() {}
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;

        private layout() {}
    }

    public static final class menu {
        public static int bottom_nav = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int appeler_principal = 2131755038;
        public static int appeler_titre = 2131755039;
        public static int appeler_urgence = 2131755040;
        public static int canal_alertes = 2131755053;
        public static int canal_rdv = 2131755054;
        public static int choisir_fichier = 2131755058;
        public static int deconnecte = 2131755060;
        public static int erreur_reseau = 2131755061;
        public static int hors_ligne_texte = 2131755068;
        public static int hors_ligne_titre = 2131755069;
        public static int login_bouton = 2131755072;
        public static int login_champs = 2131755073;
        public static int login_en_cours = 2131755074;
        public static int login_mot_de_passe = 2131755075;
        public static int login_sous_titre = 2131755076;
        public static int login_titre = 2131755077;
        public static int login_utilisateur = 2131755078;
        public static int menu_apropos = 2131755118;
        public static int menu_deconnexion = 2131755119;
        public static int menu_langue = 2131755120;
        public static int menu_produits = 2131755121;
        public static int menu_signaler = 2131755122;
        public static int menu_version = 2131755123;
        public static int nav_accueil = 2131755190;
        public static int nav_appeler = 2131755191;
        public static int nav_demande = 2131755192;
        public static int nav_equipe = 2131755193;
        public static int nav_plus = 2131755194;
        public static int rdv_dans = 2131755202;
        public static int reessayer = 2131755203;
        public static int telechargement = 2131755211;

        private string() {}
    }

    public static final class style {
        public static int Theme_EvviLix = 2131821240;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131951616;

        private xml() {}
    }
}
