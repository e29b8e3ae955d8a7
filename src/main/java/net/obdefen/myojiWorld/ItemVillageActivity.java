package net.obdefen.myojiWorld;

public class ItemVillageActivity extends TemplateGameMainActivity {
}
