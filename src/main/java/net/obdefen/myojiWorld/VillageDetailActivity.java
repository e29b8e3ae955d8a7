package net.obdefen.myojiWorld;

public class VillageDetailActivity extends TemplateGameMainActivity {
}
