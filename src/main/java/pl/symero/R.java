package pl.symero;

/**
 * Ta klasa przechowuje numeryczne identyfikatory zasobów z folderu res/
 * (kolory, obrazki, ikony, teksty, style). Android używa ich do znajdowania właściwych
 * zasobów w trakcie działania aplikacji. Plik jest generowany przez
 * Androida — zwykle nie zmienia się go ręcznie.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7F020004;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7F040006;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7F080000;
        public static int ic_launcher_round = 0x7F080001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7F090001;
        public static int blad = 0x7F090002;
        public static int brak_zlecenia = 0x7F090003;
        public static int gotowe = 0x7F090010;
        public static int mozna_zamknac = 0x7F09004C;
        public static int podtytul = 0x7F09004F;
        public static int rola_opis = 0x7F090052;
        public static int rola_przycisk = 0x7F090053;
        public static int rola_tytul = 0x7F090054;
        public static int trwa = 0x7F09005F;
        public static int tryb_pc_adres = 0x7F090060;
        public static int tryb_pc_brak_sieci = 0x7F090061;
        public static int tryb_pc_czeka = 0x7F090062;
        public static int tryb_pc_daj_zgody = 0x7F090063;
        public static int tryb_pc_kod = 0x7F090064;
        public static int tryb_pc_opis = 0x7F090065;
        public static int tryb_pc_pliki = 0x7F090066;
        public static int tryb_pc_pliki_opis = 0x7F090067;
        public static int tryb_pc_powiadomienie = 0x7F090068;
        public static int tryb_pc_powiadomienie_opis = 0x7F090069;
        public static int tryb_pc_tytul = 0x7F09006A;
        public static int tryb_pc_ustawienia = 0x7F09006B;
        public static int tryb_pc_wlacz = 0x7F09006C;
        public static int tryb_pc_wylacz = 0x7F09006D;
        public static int tryb_pc_zgody = 0x7F09006E;
        public static int zgoda_brak = 0x7F09006F;
        public static int zgoda_jest = 0x7F090070;
        public static int zgoda_kalendarz = 0x7F090071;
        public static int zgoda_kontakty = 0x7F090072;
        public static int zgoda_polaczenia = 0x7F090073;
        public static int zgoda_wiadomosci = 0x7F090074;
    }

    public static final class style {
        private style() {}

        public static int Theme_SymeRo = 0x7F0A000A;
    }
}
